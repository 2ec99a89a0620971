/*
 * Serializes a map to JSON with Gson and writes it to a new temporary file, which is returned to
 * the caller. createGson registers deserializers for the MSAL authority, audience and log-level
 * types, and writeConfigFile builds a fresh Gson on every call.
 */
package app.identity

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.microsoft.identity.client.Logger
import com.microsoft.identity.client.internal.configuration.LogLevelDeserializer
import com.microsoft.identity.common.internal.authorities.AzureActiveDirectoryAudienceDeserializer
import com.microsoft.identity.common.java.authorities.Authority
import com.microsoft.identity.common.java.authorities.AuthorityDeserializer
import com.microsoft.identity.common.java.authorities.AzureActiveDirectoryAudience
import java.io.File
import java.util.HashMap

abstract class ConfigFiles {
    companion object {

        /**
         * The registered adapters are deserializers, so Gson uses them only when reading JSON, not
         * in toJson.
         */
        private fun createGson(): Gson {
            return GsonBuilder()
                .registerTypeAdapter(Authority::class.java, AuthorityDeserializer())
                .registerTypeAdapter(
                    AzureActiveDirectoryAudience::class.java,
                    AzureActiveDirectoryAudienceDeserializer()
                )
                .registerTypeAdapter(
                    Logger.LogLevel::class.java,
                    LogLevelDeserializer()
                )
                .create()
        }

        fun writeConfigFile(map: HashMap<*, *>): File {
            val gson = createGson()
            val file =
                File.createTempFile("config", "json", null)
            file.writeText(gson.toJson(map))
            return file
        }
    }
}

/*
 * Turns a loosely typed argument map, an Account, a fallback authority and an optional callback
 * into MSAL silent token request parameters. buildSilentParams reads the keys scopes,
 * forceRefresh, authority, correlationId and resource in that order, fills in defaults where a key
 * may be left out, and throws when scopes is absent.
 */
package app.identity

import com.microsoft.identity.client.Account
import com.microsoft.identity.client.AcquireTokenSilentParameters
import com.microsoft.identity.client.AuthenticationCallback
import java.util.HashMap
import java.util.UUID

abstract class SilentRequestParams {
    companion object {
        @Throws(Exception::class)
        fun buildSilentParams(map: HashMap<*, *>, account: Account, authority: String, callback: AuthenticationCallback?): AcquireTokenSilentParameters {
            val silentBuilder = AcquireTokenSilentParameters.Builder()

            if (callback != null) {
                silentBuilder.withCallback(callback)
            }

            // The presence check runs before any cast, so a missing key fails with a clear
            // message.
            if (!map.containsKey("scopes")) throw Exception("Scopes are required")

            @Suppress("UNCHECKED_CAST")
            val scopes = map["scopes"] as List<String>
            silentBuilder.withScopes(scopes)

            silentBuilder.forAccount(account)
            // A missing or null value becomes false, so {"forceRefresh": null} does not force a
            // refresh.
            silentBuilder.forceRefresh(map["forceRefresh"] as Boolean? ?: false)
            // A non-null map value takes precedence; an absent key or a null value falls back to
            // the authority argument.
            if (map.containsKey("authority") && map["authority"] != null) {
                silentBuilder.fromAuthority(map["authority"] as String)
            } else {
                silentBuilder.fromAuthority(authority)
            }

            if (map.containsKey("correlationId")) {
                // UUID.fromString throws IllegalArgumentException for text that is not in UUID
                // form, and that exception propagates to the caller.
                silentBuilder.withCorrelationId(UUID.fromString(map["correlationId"] as String))
            }

            if (map.containsKey("resource")) {
                silentBuilder.withResource(map["resource"] as String)
            }

            return silentBuilder.build()
        }
    }
}

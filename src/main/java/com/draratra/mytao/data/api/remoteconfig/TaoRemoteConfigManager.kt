/*
 * Wraps one shared Firebase Remote Config instance: init sets the fetch interval and XML defaults,
 * then starts a fetch, and every getter reads the currently active value. Country- and
 * language-specific keys are built at call time from AppPrefs' current country and language,
 * lowercased. init should run before reads. Until the fetch activates, getters return the XML
 * defaults, or the library's static defaults for missing keys.
 */
package com.draratra.mytao.data.api.remoteconfig

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.draratra.mytao.R
import com.draratra.mytao.data.prefs.AppPrefs
import java.util.Locale

object TaoRemoteConfigManager {

    var remoteConfigInstance: FirebaseRemoteConfig = Firebase.remoteConfig

    fun init() {
        val configSettings = remoteConfigSettings {
            // Fetched values are cached for 1800 seconds (30 minutes), so fetch calls within that
            // window are served from the cache.
            minimumFetchIntervalInSeconds = 1800
        }
        remoteConfigInstance.setConfigSettingsAsync(configSettings)
        remoteConfigInstance.setDefaultsAsync(R.xml.remote_config_defaults)
        // Not awaited, so fetched values become active only when this task completes.
        remoteConfigInstance.fetchAndActivate()
    }

    val blockStartupApp: Boolean get() {
        return remoteConfigInstance.getBoolean("block_startup_app")
    }

    val callCornerEnabled: Boolean get() {
        return remoteConfigInstance.getBoolean("call_corner_enabled")
    }

    @Deprecated("Will be deprecated in version 2.8.0+.", ReplaceWith("TaoRemoteConfigManager.getNewLifeFREnabled()", "com.draratra.mytao.data.api.remoteconfig.TaoRemoteConfigManager"))
    fun getPushLifetime(): Int{
        // The stored double is truncated toward zero, e.g. 2.9 becomes 2.
        return remoteConfigInstance.getDouble("push_lifetime").toInt()
    }

    fun getAdvisableVersion(): Int{
        return remoteConfigInstance.getLong("advisable_version").toInt()
    }

    fun getRequiredVersion(): Int{
        return remoteConfigInstance.getLong("required_version").toInt()
    }

    fun getHolyOwlyEnabled(): Boolean{
        return remoteConfigInstance.getBoolean("holyowly_enabled")
    }
    val ttlRefreshTokenWebView: Long get() {
        // The stored value is in seconds and returned in milliseconds, e.g. 30 becomes 30000.
        return remoteConfigInstance.getLong("ttl_refreshtoken_webview")*1000
    }

    fun getDefaultSearchStoreLocation(): String {
        // Throws if the country's baseSiteId is null; with no country set, the generic key is
        // used.
        AppPrefs.currentCountry?.let {
            return remoteConfigInstance.getString("${it.baseSiteId!!.lowercase(Locale.getDefault())}_searchtown")
        }
        return remoteConfigInstance.getString("tao_com_searchtown")
    }

    fun getNewLifeUrl(): String? {
        AppPrefs.currentCountry?.let { country ->
            AppPrefs.currentLang?.let {
                // Keeps the first two characters, e.g. "fr-FR" becomes "fr"; a code shorter than
                // two characters throws.
                val lang = "${it.code.subSequence(0..1)}".lowercase(Locale.getDefault())
                return remoteConfigInstance.getString("${country.baseSiteId!!.lowercase(Locale.getDefault())}_${lang}_newlife")
            }
        }
        // Returns null when either the country or the language is unset.
        return null
    }

    fun getNewLifeEnabledByCountry(): Boolean{
        AppPrefs.currentCountry?.let {
            // True only when the country flag is on and a non-empty URL exists for the current
            // language.
            return remoteConfigInstance.getBoolean("newlife_${it.isoCode!!.lowercase(Locale.getDefault())}_enabled") && !getNewLifeUrl().isNullOrEmpty()
        }
        return false
    }

    val giftCardEnabledByCountry: Boolean get() {
        AppPrefs.currentCountry?.let {
            return remoteConfigInstance.getBoolean("${it.baseSiteId!!.lowercase(Locale.getDefault())}_giftCard")
        }
        // Returns false when no country is set.
        return false
    }
}

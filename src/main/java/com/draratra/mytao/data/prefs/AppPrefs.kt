/*
 * Stores the app's settings and session state in one private SharedPreferences file, turning model
 * objects to JSON with Gson on save and back on read. `init` must run before any other member,
 * because `sharedPreferences` is lateinit and `gson` stays null until then. Language and country
 * each have a getter that falls back to a default, a null check, and an update method that matches
 * the stored entry against a fresh list and saves the match. Login data, OAuth tokens, cookies and
 * the card are each written under their own keys, and `clearUserData` removes them all together.
 */
package com.draratra.mytao.data.prefs

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import com.google.gson.Gson
import com.draratra.mytao.TaoApp
import com.draratra.mytao.data.api.country.model.CountryModel
import com.draratra.mytao.data.api.country.model.LanguageModel
import com.draratra.mytao.data.api.oauth.model.OAuthTokenModel
import com.draratra.mytao.data.api.user.model.CardModel
import com.draratra.mytao.data.api.user.model.CookieModel
import com.draratra.mytao.data.api.user.model.TaoCustomerWsDTO
import com.draratra.mytao.data.api.user.model.UserModel
import com.draratra.mytao.data.notification.NotificationHistory
import com.draratra.mytao.utils.Constants.PREFS
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import java.util.Date
import java.util.Locale

object AppPrefs {

    private var gson: Gson? = null
    internal lateinit var sharedPreferences: SharedPreferences


    /**
     * App Preferences init
     */
    fun init(context: Context) {
        // The file is named "tao" and opened with MODE_PRIVATE; every getter and setter below
        // reads or writes this one instance.
        AppPrefs.sharedPreferences = context.getSharedPreferences("tao", Context.MODE_PRIVATE)
        AppPrefs.gson = Gson()

    }

    fun incrementAppInitCounter() {
        // This reads the count and writes it back plus one; on the first call the default 0 makes
        // the stored value 1.
        sharedPreferences.edit().putInt(PREFS.APP_INIT_COUNTER, sharedPreferences.getInt(PREFS.APP_INIT_COUNTER, 0) + 1).apply()
    }

    val getAppInitCount: Int
        get() {
            return sharedPreferences.getInt(PREFS.APP_INIT_COUNTER, 0)
        }


    /**
     * OAuth auth token
     */
    fun saveOAuthAuthToken(tokenModel: OAuthTokenModel) {
        AppPrefs.sharedPreferences.edit().putString(PREFS.OAUTH_AUTH_TOKEN, Gson().toJson(tokenModel)).apply()
    }

    val getOAuthAuthToken: OAuthTokenModel?
        get() {
            // With no token saved, the "" default reaches Gson, which returns null for empty
            // input, so the getter yields null.
            val jsonTokenModel = AppPrefs.sharedPreferences.getString(PREFS.OAUTH_AUTH_TOKEN, "")
            if (jsonTokenModel != null)
                return Gson().fromJson(jsonTokenModel, OAuthTokenModel::class.java)
            return null
        }

    /**
     * OAuth logged in token
     */
    fun saveOAuthLoggedInAuthToken(tokenModel: OAuthTokenModel?) {
        AppPrefs.sharedPreferences.edit().putString(PREFS.OAUTH_LOGGEDIN_AUTH_TOKEN, Gson().toJson(tokenModel)).apply()
        // The refresh timestamp is written in a separate apply right after the token, so
        // `getOAuthLoggedInRefreshLastUpdate` reports when this save happened.
        AppPrefs.sharedPreferences.edit().putLong(PREFS.OAUTH_LOGGEDIN_REFRESH_LAST_UPDATE, System.currentTimeMillis()).apply()
    }

    val getOAuthLoggedInAuthToken: OAuthTokenModel?
        get() {
            val jsonTokenModel = AppPrefs.sharedPreferences.getString(PREFS.OAUTH_LOGGEDIN_AUTH_TOKEN, "")
            if (jsonTokenModel != null)
                return Gson().fromJson(jsonTokenModel, OAuthTokenModel::class.java)
            return null
        }

    val getOAuthLoggedInRefreshLastUpdate: Long
        get() {
            // This returns 0 when no logged-in token has ever been saved.
            return AppPrefs.sharedPreferences.getLong(PREFS.OAUTH_LOGGEDIN_REFRESH_LAST_UPDATE, 0)
        }

    fun clearOAuthLoggedInTokens() {
        // These removals cover the logged-in token, a refresh-token key and the timestamp, but
        // leave the anonymous token under OAUTH_AUTH_TOKEN untouched.
        sharedPreferences.edit().remove(PREFS.OAUTH_LOGGEDIN_AUTH_TOKEN).apply()
        sharedPreferences.edit().remove(PREFS.OAUTH_LOGGEDIN_REFRESH_TOKEN).apply()
        sharedPreferences.edit().remove(PREFS.OAUTH_LOGGEDIN_REFRESH_LAST_UPDATE).apply()
    }


    /**
     * Pref whether to ask for re-login
     */
    var askForReLogin: Boolean
        get() = sharedPreferences.getBoolean(PREFS.ASK_FOR_RELOGIN, false)
        set(value) = sharedPreferences.edit().putBoolean(PREFS.ASK_FOR_RELOGIN, value).apply()

    /**
     * Flag has seen tutorial
     */
    val hasSeenTutorial: Boolean
        get() {
            return sharedPreferences.getBoolean(PREFS.HAS_SEEN_TUTORIAL, false)
        }

    fun setFlagHasSeenTutorial() {
        sharedPreferences.edit().putBoolean(PREFS.HAS_SEEN_TUTORIAL, true).apply()
    }

    val hasSeenScanProductTutorial: Boolean
        get() {
            return sharedPreferences.getBoolean(PREFS.HAS_SEEN_SCAN_TUTORIAL, false)
        }

    fun setFlagHasSeenScanProductTutorial() {
        sharedPreferences.edit().putBoolean(PREFS.HAS_SEEN_SCAN_TUTORIAL, true).apply()
    }

    /**
     * Location
     */
    val currentLang: LanguageModel? get() {
        val item = gson?.fromJson(sharedPreferences.getString(PREFS.LANG, null), LanguageModel::class.java)
        // If nothing is stored, or the stored text parses to null, the JSON in PREFS.LANGDEFAULT
        // is parsed instead; both calls return null while `gson` is unset.
        return item ?: gson?.fromJson(PREFS.LANGDEFAULT, LanguageModel::class.java)
    }

    fun currentLangIsNull(): Boolean {
        // This uses a null default and no fallback, so it reports true whenever no language is
        // stored, even though `currentLang` would still return the default.
        return gson?.fromJson(sharedPreferences.getString(PREFS.LANG, null), LanguageModel::class.java) == null
    }

    fun saveLang(langModel: LanguageModel?) {
        if (langModel == null)
            // In SharedPreferences, putString with null is the same as removing the key.
            sharedPreferences.edit().putString(PREFS.LANG, null).apply()
        else
            sharedPreferences.edit().putString(PREFS.LANG, gson?.toJson(langModel)).apply()
    }

    fun updateLang(languages: List<LanguageModel>) {
        val lang = sharedPreferences.getString(PREFS.LANG, "{}")!!
        // The default "{}" is not empty, so a missing key still goes on; only an empty string or
        // the literal text "null" stop here.
        if(lang.isEmpty() || lang == "null"){
            return
        }
        Log.e("lang", lang)
        // This throws JSONException if the stored text is not a JSON object.
        val langJson = JSONObject(lang)
        var code = langJson.optString("code", "")
        if(code.isEmpty()){
            code = langJson.optString("isocode", "")
        }
        if(code.isEmpty()){
            // For example, with "{}" stored and a device language of "fr", the code is "fr", and
            // the list entry whose code is "FR" or "fr" is saved.
            code = Locale.getDefault().language
        }
        if(code.isEmpty()) return
        val filtered = languages.filter { it.code!!.toLowerCase() == code.toLowerCase() }
        // With no match, the first language in the list is saved, or null if the list is empty,
        // which removes the key.
        if (filtered.isNotEmpty()) AppPrefs.saveLang(filtered[0])
        else AppPrefs.saveLang(languages.firstOrNull())
    }

    fun saveCountry(countryModel: CountryModel?) {
        val newIso = countryModel?.isoCode
        // `currentCountry` falls back to the default country, so with nothing stored the new ISO
        // code is compared against the default's.
        if (newIso != currentCountry?.isoCode) {
            // Country changed: cached languages no longer apply
            Observable.just("").observeOn(Schedulers.newThread()).subscribe {
                TaoApp.database?.languageDao()!!.deleteAll()
            }
        }
        if (countryModel == null)
            sharedPreferences.edit().putString(PREFS.COUNTRY, null).apply()
        else
            sharedPreferences.edit().putString(PREFS.COUNTRY, gson?.toJson(countryModel)).apply()
    }

    val currentCountry: CountryModel? get() {
        // A missing key gets the default JSON here. A stored value that parses to null also gets
        // the default on the next line.
        val item = gson?.fromJson(sharedPreferences.getString(PREFS.COUNTRY, PREFS.COUNTRYDEFAUlT), CountryModel::class.java)
        return item ?: gson?.fromJson(PREFS.COUNTRYDEFAUlT, CountryModel::class.java)
    }

    fun currentCountryIsNull(): Boolean {
        // Unlike `currentCountry`, this passes a null default, so it returns true when no country
        // has been saved.
        return gson?.fromJson(sharedPreferences.getString(PREFS.COUNTRY, null), CountryModel::class.java) == null
    }

    fun updateCountry(countries: List<CountryModel>) {
        val country = sharedPreferences.getString(PREFS.COUNTRY, "{}")

        val countryJson = JSONObject(country)
        var isocode = countryJson.optString("isoCode", "")
        if(isocode.isEmpty()){
            isocode = countryJson.optString("isocode", "")
        }
        // For example, stored "{}" and a device country of "DE" give "DE", matched
        // case-insensitively against each isoCode.
        if(isocode.isEmpty()) isocode = Locale.getDefault().country
        val filtered = countries.filter { it.isoCode?.toLowerCase() == isocode.toLowerCase() }
        // When nothing matches, null is saved. That removes the key and, since it differs from the
        // current ISO code, also clears the cached languages.
        if(filtered.isNotEmpty()) AppPrefs.saveCountry(filtered[0])
        else AppPrefs.saveCountry(null)
    }

    fun getLatestCookie(): String {
        return sharedPreferences.getString(PREFS.LATEST_COOKIE, "")!!
    }

    fun saveLatestCookie(cookie: String) {
        return sharedPreferences.edit().putString(PREFS.LATEST_COOKIE, cookie).apply()
    }

    /**
     * save TaoCookie
     */
    val currentCookie: CookieModel? get() {
        val current = sharedPreferences.getString(PREFS.CURRENT_COOKIE, null)
        // `saveCurrentCookie(null)` stores the text "null", which Gson parses back to null here.
        return if (current != null) gson?.fromJson(current, CookieModel::class.java)
        else null
    }

    fun saveCurrentCookie(cookie: CookieModel?) {
        // Gson turns a null cookie into the text "null", so the key is kept rather than removed.
        sharedPreferences.edit().putString(PREFS.CURRENT_COOKIE, gson?.toJson(cookie)).apply()
    }

    /**
     * save User V2
     */
    val userV2: TaoCustomerWsDTO? get() {
        val user = sharedPreferences.getString(PREFS.USER_V2, null)
        return if (user != null) gson?.fromJson(user, TaoCustomerWsDTO::class.java)
        else null
    }

    fun saveUserV2(userV2: TaoCustomerWsDTO?) {
        // As with cookies, saving null stores "null", and `userV2` then reads it back as null.
        sharedPreferences.edit().putString(PREFS.USER_V2, gson?.toJson(userV2)).apply()
    }

    fun getUser(): UserModel? {
        val user = sharedPreferences.getString(PREFS.USER, null)
        return if (user != null) gson?.fromJson(user, UserModel::class.java)
        else null
    }

    fun saveUser(user: UserModel?) {
        sharedPreferences.edit().putString(PREFS.USER, gson?.toJson(user)).apply()
    }

    val loginEmail: String get() {
        return sharedPreferences.getString(PREFS.LOGIN_EMAIL, "")!!
    }

    fun saveLoginEmail(email: String) {
        return sharedPreferences.edit().putString(PREFS.LOGIN_EMAIL, email).apply()
    }

    val loginPassword: String get() {
        return sharedPreferences.getString(PREFS.LOGIN_PASSWORD, "")!!
    }

    fun saveLoginPassword(password: String) {
        return sharedPreferences.edit().putString(PREFS.LOGIN_PASSWORD, password).apply()
    }

    /**
     * Fidelity card
     */
    val fidelityCard: CardModel? get() {
        val cardJson = sharedPreferences.getString(PREFS.FIDELITY_CARD, null)
        return if (cardJson != null) {
            val card = gson?.fromJson(cardJson, CardModel::class.java)
            // The parsed `lastUpdate` is replaced with the separately stored timestamp, which
            // defaults to 0 when missing.
            card?.lastUpdate = sharedPreferences.getLong(PREFS.FIDELITY_CARD_LAST_UPDATE, 0)
            card
        } else null
    }

    fun saveFidelityCard(card: CardModel?) {
        // The card and its timestamp go in one edit, so they are applied together.
        sharedPreferences.edit().putString(PREFS.FIDELITY_CARD, gson?.toJson(card))
            .putLong(PREFS.FIDELITY_CARD_LAST_UPDATE, System.currentTimeMillis())
            .apply()
    }


    var notificationHistory: NotificationHistory?
        get() {
            // The "[]" default is used when no history is stored; `gson` being unset also gives
            // null.
            val history = sharedPreferences.getString(PREFS.NOTIFICATION_HISTORY, "[]")
            return if (history != null) gson?.fromJson(history, NotificationHistory::class.java)
            else null
        }
        set(value) {
            sharedPreferences.edit().putString(PREFS.NOTIFICATION_HISTORY, gson?.toJson(value)).apply()
        }


    fun clearCardData() {
        // These are two separate applies, removing the card JSON and its timestamp.
        sharedPreferences.edit().remove(PREFS.FIDELITY_CARD).apply()
        sharedPreferences.edit().remove(PREFS.FIDELITY_CARD_LAST_UPDATE).apply()
    }

    /**
     * User flow related pref
     */
    fun saveDateLastUpdatedCookies() {
        sharedPreferences.edit().putLong(PREFS.COOKIES_LAST_UPDATE, Date().time).apply()
    }

    fun shouldRefreshCookies(): Boolean {
        val last = sharedPreferences.getLong(PREFS.COOKIES_LAST_UPDATE, 0)
        // The limit is 5 × 60 × 1000 = 300000 ms. With nothing saved, `last` is 0, so this is
        // true; 299999 ms after a save it is false, and 300001 ms after it is true.
        return Date().time - last > (5 * 60 * 1000) //more than 5min
    }

    /**
     * Checks whether the user is logged in via email or OAuth
     */
    fun isUserAuth(): Boolean {
        // Any non-empty saved email counts as logged in, without looking at the OAuth token.
        if (loginEmail.isNotEmpty())
            return true
        // A logged-in token with a non-null access_token is the second way to count as logged in.
        if (AppPrefs.getOAuthLoggedInAuthToken?.access_token != null)
            return true

        return false
    }

    fun clearUserData(context: Context, clearCookies : Boolean) {
        // Each key is removed in its own apply. The anonymous OAuth token, language, country and
        // app flags are kept.
        sharedPreferences.edit().remove(PREFS.USER).apply()
        sharedPreferences.edit().remove(PREFS.USER_V2).apply()
        sharedPreferences.edit().remove(PREFS.TOKEN).apply()
        sharedPreferences.edit().remove(PREFS.LOGIN_EMAIL).apply()
        sharedPreferences.edit().remove(PREFS.LOGIN_PASSWORD).apply()
        sharedPreferences.edit().remove(PREFS.CURRENT_COOKIE).apply()

        sharedPreferences.edit().remove(PREFS.OAUTH_LOGGEDIN_AUTH_TOKEN).apply()
        sharedPreferences.edit().remove(PREFS.OAUTH_LOGGEDIN_REFRESH_TOKEN).apply()
        sharedPreferences.edit().remove(PREFS.OAUTH_LOGGEDIN_REFRESH_LAST_UPDATE).apply()

        clearCardData()
        if(clearCookies){
            // The stored latest cookie is reset to "" before the WebView cookie store is cleared.
            saveLatestCookie("")
            val cookieManager = CookieManager.getInstance()
            val cookieSyncManager = CookieSyncManager.createInstance(context);
            cookieManager.removeAllCookie();
            // The sync pushes the cookie removal through CookieSyncManager.
            cookieSyncManager.sync()
        }
    }
}

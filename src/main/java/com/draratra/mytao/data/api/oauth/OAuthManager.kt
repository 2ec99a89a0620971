/*
 * Requests OAuth tokens from a single endpoint built in init, which must run first because
 * endpoint is lateinit. The app-level call sends the app client pair. The three logged-in wrappers
 * all go through postOAuthTokenAppLoggedIn, which picks the request by grant type. Each logged-in
 * branch reports HTTP 500 failures to analytics. A failed refresh falls back to credentials stored
 * in AppPrefs. When none are stored, it clears user data and flags that a new login is needed.
 */
package com.draratra.mytao.data.api.oauth

import android.util.Log

import com.draratra.mytao.TaoApp
import com.draratra.mytao.data.RetrofitBase
import com.draratra.mytao.data.api.oauth.model.OAuthTokenModel
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.utils.analytics.AnalyticsManager

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import retrofit2.HttpException

object OAuthManager {

    private lateinit var endpoint: OAuthEndPoint

    fun init(baseUrl: String){

        endpoint = RetrofitBase(
            baseUrl,
            RetrofitBase.AUTH_TYPE.NONE
        ).create(OAuthEndPoint::class.java)

    }

    /**
     * Passes null as the first argument and as the last three. Only the app client pair and the
     * grant string are sent, for example "client_credentials".
     */
    fun getOAuthTokenApp(grantType: GRANT_TYPE): Observable<OAuthTokenModel> =
        endpoint.postOAuthToken(
            null,
            "CLIENT_ID_APP",
            "CLIENT_SECRET_APP",
            grantType.value,
            null,
            null,
            null
        ).subscribeOn(Schedulers.io())

    fun postOAuthLoggedInPassword(username: String, password: String): Observable<OAuthTokenModel> =
        postOAuthTokenAppLoggedIn(username, password, GRANT_TYPE.PASSWORD, null, null)

    fun postOAuthLoggedInClientCredentials(authToken: String): Observable<OAuthTokenModel> =
        postOAuthTokenAppLoggedIn(null, null, GRANT_TYPE.CLIENT_CREDENTIALS, null, authToken)

    fun postOAuthLoggedInRefresh(refreshToken: String): Observable<OAuthTokenModel> =
        postOAuthTokenAppLoggedIn(null, null, GRANT_TYPE.REFRESH_TOKEN, refreshToken, null)

    fun postOAuthTokenAppLoggedIn(
        username: String?,
        password: String?,
        grantType: GRANT_TYPE,
        refreshToken: String?,
        authToken: String?
    ): Observable<OAuthTokenModel>{

        when (grantType) {

            GRANT_TYPE.PASSWORD -> return endpoint.postOAuthToken(
                null,
                "CLIENT_ID_LOGGED_IN",
                "CLIENT_SECRET_LOGGED_IN",
                grantType.value,
                username,
                password,
                null
            ).doOnError {
                // Only an HttpException with status 500 is tracked. doOnError leaves the error
                // flowing on to the subscriber unchanged.
                it.run{
                    if(this is HttpException && this.code() == 500)
                        AnalyticsManager.trackOAuthError500("loggedin_password", this)
                }
            }.subscribeOn(Schedulers.io())

            // authToken must be non-null. The !! throws NullPointerException when this method is
            // called, not through the returned Observable.
            GRANT_TYPE.CLIENT_CREDENTIALS -> return endpoint.postOAuthToken(
                authToken!!,
                "CLIENT_ID_LOGGED_IN",
                "CLIENT_SECRET_LOGGED_IN",
                grantType.value,
                null,
                null,
                null
            ).doOnError {throwable ->

                throwable.run{
                    if(this is HttpException && this.code() == 500)
                        AnalyticsManager.trackOAuthError500("loggedin_authtoken", this)
                }
            }.subscribeOn(Schedulers.io())

            // Uses onErrorResumeNext rather than doOnError. A failed refresh is therefore replaced
            // by whatever Observable the handler returns, and the subscriber sees that result
            // instead.
            GRANT_TYPE.REFRESH_TOKEN -> return endpoint.postOAuthToken(
                null,
                "CLIENT_ID_LOGGED_IN",
                "CLIENT_SECRET_LOGGED_IN",
                grantType.value,
                null,
                null,
                refreshToken.toString()
            ).onErrorResumeNext(Function<Throwable, ObservableSource<out OAuthTokenModel>> { err ->

                if(err is HttpException && err.code() == 500)
                    AnalyticsManager.trackOAuthError500("loggedin_refreshtoken", err)

                // Stored credentials are read only when the refresh fails, so they reflect what
                // AppPrefs holds at that moment.
                val email = AppPrefs.loginEmail
                val pass = AppPrefs.loginPassword
                val tokenModel = AppPrefs.getOAuthLoggedInAuthToken
                val authToken = tokenModel?.access_token

                // Refresh failed: retry with the stored login, then with the stored token, else force a new login
                if(!email.isNullOrEmpty() && !pass.isNullOrEmpty())
                    // The retry re-enters this method with the PASSWORD grant. Its own 500s are
                    // tracked as "loggedin_password", and it has no further fallback.
                    postOAuthTokenAppLoggedIn(email, pass, GRANT_TYPE.PASSWORD, null, null)

                else
                    if(!authToken.isNullOrEmpty())
                        // The !! holds because isNullOrEmpty returned false just above. The stored
                        // access token is exchanged with the client_credentials grant.
                        postOAuthLoggedInClientCredentials(authToken!!)

                    else {
                        Log.e("javaClass", "REFRESH_TOKEN clearUserData ${err.localizedMessage}")
                        // User data is cleared and askForReLogin is set before the original error
                        // is re-emitted. Subscribers therefore get the refresh failure only after
                        // that state has been reset.
                        AppPrefs.clearUserData(TaoApp.app, true)
                        AppPrefs.askForReLogin = true
                        Observable.error(err)
                    }
            }).subscribeOn(Schedulers.io())

            else -> return Observable.error(Throwable("GRANT_TYPE NOT SUPPORTED"))
        }
    }

    /**
     * value is the grant_type text sent to the endpoint, so REFRESH_TOKEN sends
     * "refresh_token".
     */
    enum class GRANT_TYPE(val value: String) {
        CLIENT_CREDENTIALS ("client_credentials"),
        PASSWORD ("password"),
        REFRESH_TOKEN ("refresh_token")
    }


}

/*
 * Extends RxJava Observables with retry operators that recover from HTTP auth failures by getting
 * a fresh OAuth token and resubscribing to the source. Both functions pass each upstream error
 * through retryWhen. Returning a token-request Observable lets its emitted item trigger a
 * resubscription, while returning Observable.error ends the chain with that error. Each token is
 * saved to AppPrefs in doOnNext, which runs before the item reaches retryWhen. The logged-in
 * variant chooses between a refresh token and stored email/password, and on some failures clears
 * user data and sets askForReLogin.
 */
package com.draratra.mytao.data.api

import android.util.Log
import com.draratra.mytao.TaoApp
import com.draratra.mytao.data.api.oauth.OAuthManager
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.utils.analytics.AnalyticsManager
import io.reactivex.Observable
import retrofit2.HttpException

/**
 * On HTTP 400/401/403/500 errors, obtains a new logged-in OAuth token (via refresh token or
 * stored credentials) and resubscribes, up to [maxRetries] times.
 */
fun <T> Observable<T>.retryAuthLoggedIn(maxRetries: Int = 1): Observable<T> {
    // retryCount lives in the enclosing function scope, not inside retryWhen, so every
    // subscription to the returned Observable shares it and it is never reset, even after a
    // successful retry.
    var retryCount = 0
    return this
        .retryWhen { errors ->
            errors.flatMap { error ->
                Log.w("retryAuthLoggedIn", String.format("retryAuthLoggedIn - RetryCount = %d", retryCount))
                // errorHandled only decides whether a token request is tried; when the count is
                // exceeded it is set but leads straight to the final Observable.error.
                var errorHandled = false
                if (error is HttpException) {
                    // Only HttpExceptions use up an attempt, and other errors fall through to the
                    // final error. With maxRetries = 1, a first 401 makes the count 1 and retries,
                    // and a second makes it 2, so the error is passed on.
                    retryCount++
                    if (retryCount > maxRetries) {
                        errorHandled = true
                    } else {
                        if (error.code() == 401 || error.code() == 403) {
                            errorHandled = true
                        } else if (error.code() == 400) {
                            errorHandled = true
                        } else if (error.code() == 500) {
                            errorHandled = true
                        }
                        if (errorHandled) {
                            // With no stored token, the only route is a password grant using saved
                            // credentials.
                            val oAuthToken = AppPrefs.getOAuthLoggedInAuthToken
                            if (oAuthToken == null) {
                                val loginEmail = AppPrefs.loginEmail
                                val loginPassword = AppPrefs.loginPassword
                                // If either saved credential is empty, the original error is
                                // returned without clearing user data, unlike the
                                // empty-refresh-token branch below.
                                return@flatMap if (loginEmail.isNotEmpty() && loginPassword.isNotEmpty()) {
                                    OAuthManager.postOAuthLoggedInPassword(loginEmail, loginPassword)
                                            .doOnError {
                                                Log.d("retryAuthLoggedIn", "RETRY ACCESSTOKEN KO - CLEAR USER DATA")
                                                AppPrefs.clearUserData(TaoApp.app, true)
                                                AppPrefs.askForReLogin = true
                                                if (error.code() == 500) {
                                                    AnalyticsManager.trackOAuthError500("loggedin_password_notoken_retry", error)
                                                }
                                            }
                                            .doOnNext { oAuthTokenModel ->
                                                if (oAuthTokenModel != null) {
                                                    Log.d("retryAuthLoggedIn", "RETRY ACCESSTOKEN OTK")
                                                    AppPrefs.saveOAuthLoggedInAuthToken(oAuthTokenModel)
                                                } else {
                                                    Log.d("retryAuthLoggedIn", "RETRY ACCESSTOKEN KO - CLEAR USER DATA")
                                                    AppPrefs.clearUserData(TaoApp.app, true)
                                                    AppPrefs.askForReLogin = true
                                                }
                                            }
                                } else {
                                    Observable.error(error)
                                }
                            } else {
                                // A stored token with a refresh token uses the refresh grant;
                                // without one, the code falls back to the password grant.
                                val refreshToken = oAuthToken.refresh_token
                                if (refreshToken.isNullOrEmpty()) {
                                    val loginEmail = AppPrefs.loginEmail
                                    val loginPassword = AppPrefs.loginPassword
                                    return@flatMap if (loginEmail.isNotEmpty() && loginPassword.isNotEmpty()) {
                                        OAuthManager.postOAuthLoggedInPassword(loginEmail, loginPassword)
                                                .doOnError {
                                                    if (error.code() == 500) {
                                                        AnalyticsManager.trackOAuthError500("loggedin_password_retry", error)
                                                    }
                                                }
                                                .doOnNext { oAuthTokenModel ->
                                                    if (oAuthTokenModel != null) {
                                                        Log.d("retryAuthLoggedIn", "RETRY ACCESSTOKEN OTK")
                                                        AppPrefs.saveOAuthLoggedInAuthToken(oAuthTokenModel)
                                                    } else {
                                                        Log.d("retryAuthLoggedIn", "RETRY ACCESSTOKEN KO - CLEAR USER DATA")
                                                        AppPrefs.clearUserData(TaoApp.app, true)
                                                        AppPrefs.askForReLogin = true
                                                    }
                                                }
                                    } else {
                                        // With no refresh token and no credentials, nothing can
                                        // renew the session, so user data is cleared and re-login
                                        // requested before the original error ends the chain.
                                        Log.d("retryAuthLoggedIn", "RETRY ACCESSTOKEN KO - CLEAR USER DATA")
                                        AppPrefs.clearUserData(TaoApp.app, true)
                                        AppPrefs.askForReLogin = true
                                        Observable.error(error)
                                    }
                                } else {
                                    return@flatMap OAuthManager.postOAuthLoggedInRefresh(refreshToken)
                                            .doOnError {
                                                if (error.code() == 500) {
                                                    AnalyticsManager.trackOAuthError500("loggedin_refreshtoken_retry", error)
                                                }
                                            }
                                            .doOnNext { refreshedToken ->
                                                Log.d("retryAuthLoggedIn", "RETRY REFRESH OTK")
                                                // The refreshed token is saved without a null check,
                                                // and then the item triggers the resubscription.
                                                AppPrefs.saveOAuthLoggedInAuthToken(refreshedToken)
                                            }
                                }
                            }
                        }
                    }
                }
                // Reached for non-HTTP errors, for exhausted attempts and for status codes other
                // than 400, 401, 403 and 500. Emitting an error here stops retrying and delivers
                // it downstream.
                Observable.error(error)
            }
        }
}

/**
 * On HTTP 401/403 errors, obtains a new app OAuth token (client credentials), saves it and
 * resubscribes, up to [maxRetries] times. Other errors are passed on unchanged.
 */
fun <T> Observable<T>.retryAuthApp(maxRetries: Int = 1): Observable<T> {
    // Shared by all subscriptions and never reset, as in retryAuthLoggedIn.
    var retryCount = 0
    return this
        .retryWhen { errors ->
            errors.flatMap { error ->
                if (error is HttpException && (error.code() == 401 || error.code() == 403) && ++retryCount <= maxRetries) {
                    Log.d("retryAuthApp", "RETRY APP ACCESSTOKEN")
                    // A failing token request ends the chain with its own error instead of the
                    // original one.
                    OAuthManager.getOAuthTokenApp(OAuthManager.GRANT_TYPE.CLIENT_CREDENTIALS)
                            .doOnNext { oAuthTokenModel -> AppPrefs.saveOAuthAuthToken(oAuthTokenModel) }
                } else {
                    Observable.error(error)
                }
            }
        }
}

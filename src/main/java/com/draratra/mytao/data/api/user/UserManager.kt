/*
 * Builds two Retrofit endpoints for the user API and returns each call as an RxJava Observable.
 * Calls on endpoint (auth type TAO_OAUTH_LOGGED_IN) are always followed by retryAuthLoggedIn, and
 * calls on endpointGuest (TAO_OAUTH) by retryAuthApp. Every method ends with
 * subscribeOn(Schedulers.io()), so the request starts on an IO thread once subscribed. The site id
 * is read from AppPrefs when the method is called, not when it is subscribed.
 */
package com.draratra.mytao.data.api.user

import com.google.firebase.analytics.FirebaseAnalytics
import com.draratra.mytao.TaoApp
import com.draratra.mytao.data.RetrofitBase
import com.draratra.mytao.data.api.retryAuthApp
import com.draratra.mytao.data.api.retryAuthLoggedIn
import com.draratra.mytao.data.api.user.model.CardLinkResponseModel
import com.draratra.mytao.data.api.user.model.CardResponseModel
import com.draratra.mytao.data.api.user.model.CreditNoteResponse
import com.draratra.mytao.data.api.user.model.GiftCardResponse
import com.draratra.mytao.data.api.user.model.PasswordForgottenRequestModel
import com.draratra.mytao.data.api.user.model.PasswordForgottenResponseModel
import com.draratra.mytao.data.api.user.model.TaoCustomerWsDTO
import com.draratra.mytao.data.prefs.AppPrefs
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/**
 * Singleton. init() must run before any other method, or the lateinit endpoints throw
 * UninitializedPropertyAccessException.
 */
object UserManager {

    private lateinit var endpoint: UserEndpoint
    private lateinit var endpointGuest: UserGuestEndpoint

    /**
     * Calling this again replaces both endpoints, but Observables built earlier still use the old
     * ones.
     */
    fun init(baseUrl: String) {
        endpoint = RetrofitBase(baseUrl, RetrofitBase.AUTH_TYPE.TAO_OAUTH_LOGGED_IN).create(UserEndpoint::class.java)
        endpointGuest = RetrofitBase(baseUrl, RetrofitBase.AUTH_TYPE.TAO_OAUTH).create(UserGuestEndpoint::class.java)

    }

    fun getUserInfo(): Observable<TaoCustomerWsDTO> {
        return endpoint.getUserInfoV2()
            .doOnNext {
                // The Analytics user id is set only for a non-empty originalUid, so an empty value
                // keeps the id set before. This runs for each emitted item.
                if (it != null && !it.originalUid.isNullOrEmpty())
                    FirebaseAnalytics.getInstance(TaoApp.app).setUserId(it.originalUid)
            }
            .retryAuthLoggedIn()
            .subscribeOn(Schedulers.io())
    }

    /**
     * A null currentCountry also gets the fallback, because the safe call then gives null.
     */
    fun passwordForgotten(email: String): Observable<PasswordForgottenResponseModel> {
        // Falls back to the default site when no country site id is set
        val siteId = if (AppPrefs.currentCountry?.baseSiteId.isNullOrEmpty()) "tao_com" else AppPrefs.currentCountry?.baseSiteId

        return endpointGuest.passwordForgottenV2(siteId, PasswordForgottenRequestModel(email))
        .retryAuthApp()
        .subscribeOn(Schedulers.io())
    }
    /**
     * This uses the same site id fallback as passwordForgotten, but through the logged-in
     * endpoint.
     */
    fun getFidelityCardByLogin(name: String?): Observable<CardResponseModel> {
        val siteId = if (AppPrefs.currentCountry?.baseSiteId.isNullOrEmpty()) "tao_com" else AppPrefs.currentCountry?.baseSiteId

        return endpoint.getFidelityCardByLoginV2(siteId)
            .retryAuthLoggedIn()
            .subscribeOn(Schedulers.io())
    }

    /**
     * No site id is sent here.
     */
    fun getCreditNotesByLogin(): Observable<CreditNoteResponse> {
        return endpoint.getCreditNotesByLoginV2()
            .retryAuthLoggedIn()
            .subscribeOn(Schedulers.io())
    }

    /**
     * This is the guest lookup: the card number and family name go with the fallback site id.
     */
    fun getFidelityCardById(cardNumber: String, familyName: String): Observable<CardResponseModel> {
        val siteId = if (AppPrefs.currentCountry?.baseSiteId.isNullOrEmpty()) "tao_com" else AppPrefs.currentCountry?.baseSiteId

        return endpointGuest.getFidelityCardByIdV2( siteId, cardNumber, familyName)
            .retryAuthApp()
            .subscribeOn(Schedulers.io())
    }
    /**
     * Unlike the fidelity card lookups, this sends no site id.
     */
    fun getGiftCardById(cardNumber: String): Observable<GiftCardResponse> {
        return endpointGuest.getGiftCardByIdV2(cardNumber)
            .retryAuthApp()
            .subscribeOn(Schedulers.io())
    }

    /**
     * familyName is passed on even when it is null, and siteId uses the same fallback.
     */
    fun linkCardToAccount(login: String?, familyName: String?, cardNumber: String): Observable<CardLinkResponseModel> {
        val siteId = if (AppPrefs.currentCountry?.baseSiteId.isNullOrEmpty()) "tao_com" else AppPrefs.currentCountry?.baseSiteId
        return endpoint.linkCardToAccountV2( siteId, cardNumber, familyName)
            .retryAuthLoggedIn()
            .subscribeOn(Schedulers.io())
    }



}

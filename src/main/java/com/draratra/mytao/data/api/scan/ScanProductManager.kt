/*
 * Singleton wrapping a Retrofit endpoint for product scans, wishlists and cross-selling. `init`
 * must run before any other call, because `endpoint` is lateinit and reading it earlier throws.
 * Each method returns the endpoint's Observable, set to subscribe on the io scheduler. Only the
 * EAN lookup adds `retryAuthApp` and derives a site id from stored preferences.
 */
package com.draratra.mytao.data.api.scan

import com.draratra.mytao.data.RetrofitBase
import com.draratra.mytao.data.api.retryAuthApp
import com.draratra.mytao.data.api.scan.model.CrossSellingProductsResponseModel
import com.draratra.mytao.data.api.scan.model.ScanProductResponseModel
import com.draratra.mytao.data.api.scan.model.WishlistResponseModel
import com.draratra.mytao.data.api.scan.model.WishlistUpdateResponseModel
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.utils.AppLog

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

object ScanProductManager {

    /**
     * Set only by `init`; calling it again replaces the endpoint for all later requests.
     */
    private lateinit var endpoint: ScanProductEndpoint

    fun init(baseUrl: String) {
        endpoint = RetrofitBase(baseUrl, RetrofitBase.AUTH_TYPE.TAO_OAUTH).create(ScanProductEndpoint::class.java)
    }

    fun getProductFromEan(ean: String): Observable<ScanProductResponseModel> {
        // A null country, null id or empty id all fall back to "tao_com", so a country with
        // baseSiteId "" still sends "tao_com".
        val baseSiteId = if (AppPrefs.currentCountry?.baseSiteId.isNullOrEmpty()) "tao_com" else AppPrefs.currentCountry?.baseSiteId
        return endpoint.getProductFromEanV2(baseSiteId, ean)
                .retryAuthApp()
                .subscribeOn(Schedulers.io())
    }

    @Deprecated("Never used")
    fun getWishlist(login: String, password: String): Observable<WishlistResponseModel> {
        return endpoint.getWishlist(login, password)
                .subscribeOn(Schedulers.io())
    }

    @Deprecated("Never used")
    fun addToWishlist(login: String, password: String, productCode: String): Observable<WishlistUpdateResponseModel> {
        AppLog.error(login + " " + productCode)
        return endpoint.addToWishlist(login, password, productCode)
                .subscribeOn(Schedulers.io())
    }

    @Deprecated("Never used")
    fun removeFromWishlist(login: String, password: String, productCode: String): Observable<WishlistUpdateResponseModel> {
        return endpoint.removeFromWishlist(login, password, productCode)
                .subscribeOn(Schedulers.io())
    }

    @Deprecated("Never used")
    fun getCrossSellingProducts(productCode: String): Observable<CrossSellingProductsResponseModel> {
        return endpoint.getCrossSellingProducts(productCode)
                .subscribeOn(Schedulers.io())
    }
}

/*
 * Builds store-finder requests to a remote endpoint and fills in the site and country parameters
 * from the app's saved preferences. init must run first, because it creates the endpoint that
 * every query uses; calling a query before init throws, since the lateinit property is not yet
 * set. Each query picks a site id, passes its Observable through retryAuthApp, and subscribes on
 * the IO scheduler so the network call runs off the caller's thread.
 */
package com.draratra.mytao.data.api.store

import com.draratra.mytao.data.RetrofitBase
import com.draratra.mytao.data.api.retryAuthApp
import com.draratra.mytao.data.api.store.model.StoreCountryModel
import com.draratra.mytao.data.api.store.model.StoreFinderSearchResponseModel
import com.draratra.mytao.data.api.store.model.StoreModel
import com.draratra.mytao.data.prefs.AppPrefs

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import java.util.Locale

object StoreManager {

    private lateinit var endpoint: StoreEndpoint

    fun init(baseUrl: String) {
        val retrofitBase = RetrofitBase(baseUrl, RetrofitBase.AUTH_TYPE.TAO_OAUTH)
        endpoint = retrofitBase.create(StoreEndpoint::class.java)
    }

    fun getStoresBySearch(searchTerms: String, countryIso: String? = null):  Observable<List<StoreModel>> {
        // A null or empty saved baseSiteId falls back to "tao_com"; the other two queries repeat
        // the same rule.
        val siteId = if (AppPrefs.currentCountry?.baseSiteId.isNullOrEmpty()) "tao_com" else AppPrefs.currentCountry?.baseSiteId
        // With no saved isoCode, the device locale's country is lower-cased, so a locale whose
        // country is "FR" sends "fr".
        val isoCode = if (AppPrefs.currentCountry?.isoCode.isNullOrEmpty()) Locale.getDefault().country.toLowerCase() else  AppPrefs.currentCountry?.isoCode
        // An explicit countryIso argument takes precedence over the derived isoCode.
        return endpoint.getStoresBySearchV2(siteId, searchTerms, countryIso ?: isoCode)
                .retryAuthApp()
                .subscribeOn(Schedulers.io())
    }

    fun getStoresByLocation(latitude : Double, longitude : Double):  Observable<StoreFinderSearchResponseModel> {
        val siteId = if (AppPrefs.currentCountry?.baseSiteId.isNullOrEmpty()) "tao_com" else AppPrefs.currentCountry?.baseSiteId
        return endpoint.getStoresByLocationV2(siteId,latitude,longitude)
                .retryAuthApp()
                .subscribeOn(Schedulers.io())
    }

    fun getCountriesWhenExistStores() : Observable<List<StoreCountryModel>> {
        val siteId = if (AppPrefs.currentCountry?.baseSiteId.isNullOrEmpty()) "tao_com" else AppPrefs.currentCountry?.baseSiteId
        val isoCode = if (AppPrefs.currentCountry?.isoCode.isNullOrEmpty()) Locale.getDefault().country.toLowerCase() else  AppPrefs.currentCountry?.isoCode
        // lang is null when no language is saved, and it is passed on unchanged.
        val lang = AppPrefs.currentLang?.code
        // The map step unwraps the response and keeps only its country list.
        return endpoint.getCountriesWithStoresV2(siteId,isoCode,lang)
                .retryAuthApp()
                .map { it.countryResponseList }
                .subscribeOn(Schedulers.io())
    }
}

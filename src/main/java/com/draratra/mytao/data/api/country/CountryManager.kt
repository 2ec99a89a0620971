/*
 * Builds a country-service client once in init, then returns country and language lists as
 * observables. Each fills missing locale values from the device default, passes through
 * retryAuthApp, unwraps the response's result list and subscribes on the IO scheduler. The
 * endpoint is lateinit, so any call before init throws UninitializedPropertyAccessException.
 */
package com.draratra.mytao.data.api.country

import android.util.Log

import com.draratra.mytao.data.RetrofitBase
import com.draratra.mytao.data.api.retryAuthApp
import com.draratra.mytao.data.api.country.model.CountryModel
import com.draratra.mytao.data.api.country.model.LanguageModel
import com.draratra.mytao.data.prefs.AppPrefs

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import java.util.Locale

object CountryManager {

    private lateinit var endpoint: CountryEndpoint

    /**
     * call this method first, before calling other methods
     */
    fun init(baseUrl: String) {
        endpoint = RetrofitBase(
            baseUrl,
            RetrofitBase.AUTH_TYPE.TAO_OAUTH
        ).create(CountryEndpoint::class.java)
    }

    fun getLanguages(countryIsocode: String?): Observable<List<LanguageModel>> {

        // A null isocode falls back to the device country, lowercased, so a device locale of fr_FR
        // gives "fr".
        val isoCode = countryIsocode ?: Locale.getDefault().country.lowercase(Locale.getDefault())

        // The language code saved in AppPrefs wins, and the device language is used only when that
        // code is null.
        val lang = AppPrefs.currentLang?.code?.lowercase(Locale.getDefault())
            ?: Locale.getDefault().language.lowercase(Locale.getDefault())

        return endpoint.getLanguagesV2(isoCode,
            lang)
            .retryAuthApp()
            .map { it.languageResponseList }
            .subscribeOn(Schedulers.io())
    }

    fun getCountries(language: String?): Observable<List<CountryModel>> {
        val lang = language ?: Locale.getDefault().language.lowercase(Locale.getDefault())
        Log.d("Tao-Countries", "countries with : $lang")

        return endpoint.getCountriesV2(lang, null)
            .retryAuthApp()
            .map { it.countryResponseList }
            .subscribeOn(Schedulers.io())
    }

    fun testCountriesForDelestage(): Observable<List<CountryModel>> {

        val lang = Locale.getDefault().language.lowercase(Locale.getDefault())

        // Same as getCountries with the device language, but sends "AndroidTestWSActive" as the
        // second argument instead of null.
        return endpoint.getCountriesV2(lang, "AndroidTestWSActive")
            .retryAuthApp()
            .map { it.countryResponseList }
            .subscribeOn(Schedulers.io())
    }
}

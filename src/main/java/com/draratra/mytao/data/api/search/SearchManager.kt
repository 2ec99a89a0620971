/*
 * Singleton that builds search requests against a Retrofit endpoint and needs `init` called before
 * any search. Each method reads the site id and language from AppPrefs, calls a V2 endpoint
 * method, applies `retryAuthApp` and subscribes on the io scheduler. The plain product search and
 * the filtered search use the same endpoint method. The plain one passes null for colors, sizes,
 * page and the final argument. The filtered one fills colors, sizes and page.
 */
package com.draratra.mytao.data.api.search

import com.draratra.mytao.data.RetrofitBase
import com.draratra.mytao.data.api.retryAuthApp
import com.draratra.mytao.data.api.catalog.model.DetailCategoryResponse
import com.draratra.mytao.data.api.search.model.SearchSuggestionsResponse
import com.draratra.mytao.data.api.catalog.model.FacetValueModel
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.utils.AppLog

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

object SearchManager {

    /**
     * Lateinit; any search before `init` throws because this is unset.
     */
    private lateinit var endpoint: SearchEndpoint

    fun init(baseUrl: String) {
        endpoint = RetrofitBase(baseUrl, RetrofitBase.AUTH_TYPE.TAO_OAUTH).create(SearchEndpoint::class.java)
    }

    fun getSearchSuggestions(searchTerms: String): Observable<SearchSuggestionsResponse> {
        val baseSiteId = if (AppPrefs.currentCountry?.baseSiteId.isNullOrEmpty()) "tao_com" else AppPrefs.currentCountry?.baseSiteId
        // Falls back to "fr" only when the language or its code is null. An empty code stays "",
        // and "FR" becomes "fr".
        val lang = AppPrefs.currentLang?.code?.toLowerCase() ?: "fr"
        return endpoint.getSearchSuggestionsV2(baseSiteId, searchTerms, lang)
                .retryAuthApp()
                .subscribeOn(Schedulers.io())
    }

    fun getSearchProducts(searchTerms: String): Observable<DetailCategoryResponse> {
        val baseSiteId = if (AppPrefs.currentCountry?.baseSiteId.isNullOrEmpty()) "tao_com" else AppPrefs.currentCountry?.baseSiteId
        val lang = AppPrefs.currentLang?.code?.toLowerCase() ?: "fr"
        // Nulls here leave colors, sizes, page and the last argument unset, unlike the filtered
        // variant.
        return endpoint.getSearchProductsV2(baseSiteId, searchTerms, lang, null, null, null, null)
                .retryAuthApp()
                .subscribeOn(Schedulers.io())
    }

    fun getSearchProductsWithFilters(searchTerms: String, currentPage: Int, colors: List<FacetValueModel>?, sizes: List<FacetValueModel>?): Observable<DetailCategoryResponse> {
        val baseSiteId = if (AppPrefs.currentCountry?.baseSiteId.isNullOrEmpty()) "tao_com" else AppPrefs.currentCountry?.baseSiteId
        // Joins facet values with commas, so values "red" and "blue" give "red,blue". A null list
        // gives null.
        var colorString: String? = colors?.joinToString(separator = ",", transform = {it.value})
        var sizesString: String? = sizes?.joinToString(separator = ",", transform = {it.value})
        // An empty list joins to "", which is turned into null so it is passed the same way as a
        // missing list.
        if(colorString.isNullOrEmpty()) {
            colorString = null
        }
        if(sizesString.isNullOrEmpty()) {
            sizesString = null
        }
        AppLog.error("colorString " + colorString)
        AppLog.error("sizesString " + sizesString)

        val lang = AppPrefs.currentLang?.code?.toLowerCase() ?: "fr"
        // currentPage is passed as given, with no range check here.
        return endpoint.getSearchProductsV2(baseSiteId, searchTerms, lang, colorString, sizesString, currentPage, null)
                .retryAuthApp()
                .subscribeOn(Schedulers.io())
    }
}

/*
 * Builds reactive catalog requests on a Retrofit endpoint that init creates, so init must run
 * first: the endpoint is lateinit and any earlier call throws. Each request reads the site id and
 * language from AppPrefs and passes them to the endpoint, with the user's mail where a category is
 * fetched. The result is wrapped with retryAuthApp and subscribed on the IO scheduler.
 * getDetailsCategory adds color and size filters, a page number and special routing for corner
 * categories.
 */
package com.draratra.mytao.data.api.catalog

import com.draratra.mytao.data.RetrofitBase
import com.draratra.mytao.data.api.catalog.model.CategoriesResponse
import com.draratra.mytao.data.api.catalog.model.CategoryModel
import com.draratra.mytao.data.api.catalog.model.DetailCategoryResponse
import com.draratra.mytao.data.api.catalog.model.FacetValueModel
import com.draratra.mytao.data.api.remoteconfig.TaoRemoteConfigManager
import com.draratra.mytao.data.api.retryAuthApp
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.utils.AppLog
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.Locale

object CatalogManager {

    private lateinit var endpoint: CatalogEndpoint

    fun init(baseUrl: String) {
        endpoint = RetrofitBase(baseUrl, RetrofitBase.AUTH_TYPE.TAO_OAUTH).create(CatalogEndpoint::class.java)
    }

    fun getMainCategories(): Observable<CategoriesResponse> {
        // A missing country, a missing site id or an empty site id all fall back to "tao_com", and
        // a missing language falls back to "fr".
        val baseSiteId = AppPrefs.currentCountry?.baseSiteId?.ifEmpty { "tao_com" } ?: "tao_com"
        val lang = AppPrefs.currentLang?.code?.lowercase(Locale.getDefault()) ?: "fr"
        AppLog.debug("Get Main Categories")
        return endpoint.getMainCategoriesV2(baseSiteId, lang).retryAuthApp().subscribeOn(Schedulers.io())
    }

    fun getDetailCategory(category: CategoryModel): Observable<DetailCategoryResponse> {
        val baseSiteId = AppPrefs.currentCountry?.baseSiteId?.ifEmpty { "tao_com" } ?: "tao_com"
        val lang = AppPrefs.currentLang?.code?.lowercase(Locale.getDefault()) ?: "fr"
        // The five trailing nulls leave the filters, page and corner code unset, so only the
        // category code selects results.
        return endpoint.getDetailCategoryV2(baseSiteId, category.code, lang, AppPrefs.userV2?.mail,
                null,
                null,
                null,
                null,
                null).retryAuthApp().subscribeOn(Schedulers.io())
    }

    fun getDetailsCategory(parentCategory: CategoryModel?, category: FacetValueModel?, currentPage: Int, colors: List<FacetValueModel>?, sizes: List<FacetValueModel>?): Observable<DetailCategoryResponse> {
        val baseSiteId = AppPrefs.currentCountry?.baseSiteId?.ifEmpty { "tao_com" } ?: "tao_com"
        // Empty joined strings are sent as null
        val colorString = colors?.joinToString(",") { it.value }?.takeIf { it.isNotEmpty() }
        val sizesString = sizes?.joinToString(",") { it.value }?.takeIf { it.isNotEmpty() }
        AppLog.error("colorString $colorString")
        AppLog.error("sizesString $sizesString")

        val lang = AppPrefs.currentLang?.code?.lowercase(Locale.getDefault()) ?: "fr"
        val isCorner =  category?.categoryType == "CORNER"
        // Falls back to the category code when the facet value is missing or empty
        var code = category?.value?.ifEmpty {
            category.code
        } ?: category?.code
        // With corner calls enabled and a CORNER facet, the parent code fills the category
        // argument and the resolved code goes last. Otherwise the resolved code is the category
        // and the last argument is null. A null facet is never a corner.
        if (TaoRemoteConfigManager.callCornerEnabled && isCorner)
            return endpoint.getDetailCategoryV2(baseSiteId, parentCategory?.code, lang, AppPrefs.userV2?.mail, colorString, sizesString, currentPage, null,
                    code).retryAuthApp().subscribeOn(Schedulers.io())
        else
            return endpoint.getDetailCategoryV2(baseSiteId, code, lang, AppPrefs.userV2?.mail, colorString, sizesString, currentPage, null,
                    null).retryAuthApp().subscribeOn(Schedulers.io())
    }
}

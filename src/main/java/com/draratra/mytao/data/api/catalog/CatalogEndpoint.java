/*
 * Declares the Retrofit calls for catalog data: one fetches a single category's page of products
 * with its filter facets, the other the list of top-level categories. Each returns an RxJava
 * Observable, and the HTTP request runs when that Observable is subscribed.
 */
package com.draratra.mytao.data.api.catalog;

import com.draratra.mytao.data.api.catalog.model.CategoriesResponse;
import com.draratra.mytao.data.api.catalog.model.DetailCategoryResponse;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CatalogEndpoint {


    /**
     * baseSiteId and categoryCode are substituted into the URL path, so they must not be null.
     * Null query values such as color or sort are left out of the URL, and page is a boxed Integer
     * so it can be omitted the same way.
     */
    @GET("ws/v2/{baseSiteId}/categories/{categoryCode}")
    Observable<DetailCategoryResponse> getDetailCategoryV2(@Path("baseSiteId") String baseSiteId,
                                                           @Path("categoryCode") String categoryCode,
                                                           @Header("language") String language,
                                                           @Header("userAppli") String userAppli,
                                                           @Query("color") String color,
                                                           @Query("size") String size,
                                                           @Query(value = "page") Integer page,
                                                           @Query("sort") String sort,
                                                           @Query ("corner") String corner);


    /**
     * Only the site id and the language header vary; the body maps to CategoriesResponse.
     */
    @GET("ws/v2/{baseSiteId}/categories")
    Observable<CategoriesResponse> getMainCategoriesV2(@Path("baseSiteId") String baseSiteId, @Header("language") String language);

}

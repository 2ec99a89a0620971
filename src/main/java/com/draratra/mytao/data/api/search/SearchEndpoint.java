/*
 * Retrofit interface for search under the base-site path. One call returns suggestions for a typed
 * term and the other a page of matching products; both pass the language as a request header.
 */
package com.draratra.mytao.data.api.search;

import com.draratra.mytao.data.api.catalog.model.DetailCategoryResponse;
import com.draratra.mytao.data.api.search.model.SearchSuggestionsResponse;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface SearchEndpoint {

    @GET("ws/v2/{baseSiteId}/products/search/suggest/{searchTerm}")
    Observable<SearchSuggestionsResponse> getSearchSuggestionsV2(
            @Path("baseSiteId") String baseSiteId,
            @Path("searchTerm") String searchTerm,
            @Header("language") String language

    );

    /**
     * Retrofit omits any query parameter or header whose value is null. Passing null for color,
     * size, page or sort therefore leaves that filter out of the URL, and page is a boxed Integer
     * so it can be left out too.
     */
    @GET("ws/v2/{baseSiteId}/products/search/{searchTerm}")
    Observable<DetailCategoryResponse> getSearchProductsV2(@Path("baseSiteId") String baseSiteId,
                                                           @Path("searchTerm") String searchTerm,
                                                           @Header("language") String language,
                                                           @Query("color") String filtersColor,
                                                           @Query("size") String filtersSize,
                                                           @Query("page") Integer page,
                                                           @Query("sort") String sort);
}

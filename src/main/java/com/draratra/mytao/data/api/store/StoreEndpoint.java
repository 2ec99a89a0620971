/*
 * Retrofit interface for store lookup under the base-site path. It covers the countries with
 * stores for an ISO code, stores near a coordinate, and stores matching a search term within a
 * country.
 */
package com.draratra.mytao.data.api.store;

import com.draratra.mytao.data.api.store.model.StoreCountryResponseModel;
import com.draratra.mytao.data.api.store.model.StoreFinderSearchResponseModel;
import com.draratra.mytao.data.api.store.model.StoreModel;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface StoreEndpoint {

    /**
     * Language goes as the lg query parameter here, not as a header as in the search calls.
     */
    @GET("ws/v2/{baseSiteId}/countries/{isoCode}")
    Observable<StoreCountryResponseModel> getCountriesWithStoresV2(@Path("baseSiteId") String baseSiteId,
                                                                   @Path("isoCode") String isoCode,
                                                                   @Query("lg") String language);

    /**
     * Retrofit turns each double into text with toString, e.g. 48.8566 becomes latitude=48.8566.
     */
    @GET("ws/v2/{baseSiteId}/stores")
    Observable<StoreFinderSearchResponseModel> getStoresByLocationV2(@Path("baseSiteId") String baseSiteId,
                                                                     @Query("latitude") double latitude,
                                                                     @Query("longitude") double longitude);

    /**
     * Unlike the other two calls, this one yields a bare list of stores instead of a wrapper
     * response model.
     */
    @GET("ws/v2/{baseSiteId}/stores/search/{searchTerm}")
    Observable<List<StoreModel>> getStoresBySearchV2(@Path("baseSiteId") String baseSiteId,
                                                     @Path("searchTerm") String searchTerm,
                                                     @Query("countryIsoCode") String countryIsoCode);
}

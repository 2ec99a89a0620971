/*
 * Declares Retrofit calls for country data, each emitting its parsed response model through an
 * RxJava Observable.
 */
package com.draratra.mytao.data.api.country;

import com.draratra.mytao.data.api.country.model.CountryResponseModel;
import com.draratra.mytao.data.api.country.model.LanguageResponseModel;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * URL for  country
 */
public interface CountryEndpoint {

    /**
     * language is sent as an HTTP header and test as a query parameter; Retrofit leaves out either
     * one when its value is null.
     */
    @GET("ws/v2/countries")
    Observable<CountryResponseModel> getCountriesV2(@Header("language") String language,
                                                    @Query("test") String test);

    /**
     * countryIsocode fills the {countryIsocode} path segment, and Retrofit URL-encodes it.
     */
    @GET("ws/v2/countries/{countryIsocode}/languages")
    Observable<LanguageResponseModel> getLanguagesV2(@Path("countryIsocode") String countryIsocode,
                                                     @Header("language") String language);
}

/*
 * Declares one Retrofit call that fetches directions as JSON between an origin and a destination,
 * and emits the parsed DirectionModel through an RxJava Observable.
 */
package com.draratra.mytao.data.api.direction;

import com.draratra.mytao.data.api.direction.model.DirectionModel;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface DirectionEndpoint {
    /**
     * The leading slash makes Retrofit resolve this path against the host of the base URL and drop
     * any path the base URL has; all seven values, key included, go out as query parameters.
     */
    @GET("/maps/api/directions/json")
    Observable<DirectionModel> getDirections(@Query("origin") String origin,
                                             @Query("destination") String destination,
                                             @Query("sensor") boolean sensor,
                                             @Query("units") String units,
                                             @Query("mode") String mode,
                                             @Query("language") String language,
                                             @Query("key") String key);
}

/*
 * Builds the directions endpoint once and turns two coordinate pairs into a request that returns
 * the parsed route model on the io scheduler. init must run before getDirections, because endpoint
 * is lateinit and reading it earlier throws UninitializedPropertyAccessException.
 */
package com.draratra.mytao.data.api.direction

import com.draratra.mytao.BuildConfig
import com.draratra.mytao.data.RetrofitBase
import com.draratra.mytao.data.api.direction.model.DirectionModel

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

object DirectionManager {

    private lateinit var endpoint: DirectionEndpoint

    fun init(){

        endpoint = RetrofitBase(
            BuildConfig.BASE_URL_DIRECTIONS,
            RetrofitBase.AUTH_TYPE.NONE,
            allowHTML = true).create(DirectionEndpoint::class.java)

    }

    /**
     * Each pair is joined as "lat,lng", so 48.85 and 2.35 become "48.85,2.35". The other arguments
     * are fixed: false, "metric" and "fr", with the caller's mode and apiKey passed through.
     */
    fun getDirections(
        originLatitude: Double,
        originLongitude: Double,
        destinationLatitude: Double,
        destinationLongitude: Double,
        mode: String,
        apiKey: String
    ): Observable<DirectionModel> =
            endpoint.getDirections(
                "$originLatitude,$originLongitude",
                "$destinationLatitude,$destinationLongitude",
                false,
                "metric",
                mode,
                "fr",
                apiKey
            ).subscribeOn(Schedulers.io())

}

/*
 * Retrofit interface for the social wall picture service: listing pictures, getting an upload
 * token for a named file, and publishing an uploaded picture with its description. Every call
 * sends a key in an ApiKey header and returns an RxJava Observable that performs the request when
 * subscribed.
 */
package com.draratra.mytao.data.api.socialwall

import com.draratra.mytao.data.api.socialwall.model.PictureUploadResponseModel
import com.draratra.mytao.data.api.socialwall.model.PicturesResponseModel
import com.draratra.mytao.data.api.socialwall.model.UploadTokenResponseModel

import io.reactivex.Observable

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface SocialWallPostEndPoint {
        /**
         * Both query values are nullable; Retrofit leaves out a null query parameter, so passing
         * null for both requests the list without either filter.
         */
        @GET("Api/Pictures")
        fun getSocialWallPostsList(@Header("ApiKey") apiKey: String,
                                   @Query("sinceTime") sinceTimestamp: Long?,
                                   @Query("email") email: String?): Observable<PicturesResponseModel>

        @GET("Api/GetS3Token")
        fun getUploadToken(@Header("ApiKey") apiKey: String,
                           @Query("fileName") fileName: String,
                           @Query("fileType") fileType: String): Observable<UploadTokenResponseModel>

        @FormUrlEncoded
        @POST("Api/Pictures")
        fun publishPhoto(@Header("ApiKey") apiKey: String,
                         @Field("user") user: String,
                         @Field("email") email: String,
                         @Field("key") imageName: String,
                         @Field("picture") imageUrl: String,
                         @Field("description") description: String): Observable<PictureUploadResponseModel>
}

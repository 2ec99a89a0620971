/*
 * Wraps the social wall service for the app. Once init builds the Retrofit endpoint, the list,
 * token and publish methods return Observables scheduled on the IO pool. UploadPhotoTask sends a
 * bitmap as a JPEG by HTTP PUT to a given URL and reports success through a callback. The only
 * state the calls share is the endpoint built by init, so init must run first.
 */
package com.draratra.mytao.data.api.socialwall

import android.graphics.Bitmap
import android.os.AsyncTask

import com.google.firebase.perf.network.FirebasePerfHttpClient
import com.draratra.mytao.data.RetrofitBase
import com.draratra.mytao.data.api.socialwall.model.PictureUploadResponseModel
import com.draratra.mytao.data.api.socialwall.model.PicturesResponseModel
import com.draratra.mytao.data.api.socialwall.model.UploadTokenResponseModel
import com.draratra.mytao.utils.AppLog
import com.draratra.mytao.utils.UploadUtils

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.IOException

import org.apache.http.HttpResponse
import org.apache.http.client.methods.HttpPut
import org.apache.http.entity.ByteArrayEntity
import org.apache.http.util.EntityUtils

object SocialWallPostManager {

        /**
         * Set only by init; any call before init throws UninitializedPropertyAccessException, and
         * calling init again replaces the endpoint.
         */
        private lateinit var endpoint: SocialWallPostEndPoint

        fun init(baseUrl: String) {
                endpoint = RetrofitBase(baseUrl, RetrofitBase.AUTH_TYPE.NONE, null, null, false).create(SocialWallPostEndPoint::class.java)
        }


        /**
         * subscribeOn only moves the request onto IO threads; subscribers still need observeOn to
         * touch views with the result.
         */
        fun getFirstPictures(): Observable<PicturesResponseModel> {
                return endpoint.getSocialWallPostsList("YOUR_API_KEY", null, null)
                        .subscribeOn(Schedulers.io())
        }

        fun getNextPictures(sinceTimestamp: Long?): Observable<PicturesResponseModel> {
                return endpoint.getSocialWallPostsList("YOUR_API_KEY", sinceTimestamp, null)
                        .subscribeOn(Schedulers.io())
        }

        fun getMyPictures(userEmail: String): Observable<PicturesResponseModel> {
                return endpoint.getSocialWallPostsList("YOUR_API_KEY", null, userEmail)
                        .subscribeOn(Schedulers.io())
        }


        /**
         * Fixes the content type as image/jpeg, matching the JPEG that UploadPhotoTask sends.
         */
        fun getUploadToken(fileName: String): Observable<UploadTokenResponseModel> {
                return endpoint.getUploadToken("YOUR_API_KEY", fileName, "image/jpeg")
                        .subscribeOn(Schedulers.io())
        }

        /**
         * Arguments are reordered for the endpoint: fileName becomes form field key and imageUrl
         * becomes field picture.
         */
        fun publishPhoto(userName: String, userEmail: String, imageUrl: String, description: String, fileName: String): Observable<PictureUploadResponseModel> {
                return endpoint.publishPhoto("YOUR_API_KEY", userName, userEmail, fileName, imageUrl, description)
                        .subscribeOn(Schedulers.io())
        }


        class UploadPhotoTask(private val uploadUrl: String, private val imageBitmap: Bitmap, private val listener: (Boolean) -> Unit) :
                AsyncTask<Void, Void, Boolean>() {
                /**
                 * Runs on the AsyncTask worker thread, so JPEG compression and the blocking HTTP
                 * call stay off the main thread.
                 */
                override fun doInBackground(vararg params: Void?): Boolean {
                        val client = UploadUtils.createHttpClient()
                        val put = HttpPut(uploadUrl)

                        put.addHeader("ApiKey", "YOUR_API_KEY")
                        // x-amz-acl is the S3 access control header; public-read asks that the
                        // stored image be readable by anyone.
                        put.addHeader("x-amz-acl", "public-read")
                        put.addHeader("Content-Type", "image/jpeg")

                        // Create stream
                        val stream = ByteArrayOutputStream()
                        // Compress image
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)

                        // The bitmap was compressed to JPEG at quality 100 entirely in memory, and
                        // this byte array is the whole request body.
                        put.entity = ByteArrayEntity(stream.toByteArray())

                        try {
                                //execute http request
                                val response: HttpResponse = FirebasePerfHttpClient.execute(client, put)
                                // The body is read into a string before consumeContent so that it
                                // is still available for the log line below.
                                val responseString = EntityUtils.toString(response.entity)
                                response.entity.consumeContent()
                                AppLog.debug("Upload WS response : [${response.statusLine.statusCode}] $responseString")

                                // Only status 200 counts as success; a 201 or 204, for example,
                                // returns false.
                                return response.statusLine.statusCode == 200
                        } catch (e: IOException) {
                                // A network failure or timeout is a failed upload too.
                                return false
                        }
                }

                /**
                 * Runs on the main thread after doInBackground, so the listener receives true or
                 * false there.
                 */
                override fun onPostExecute(isSuccess: Boolean) {
                        super.onPostExecute(isSuccess)
                        this.listener.invoke(isSuccess)
                }
        }
}

package com.draratra.mytao.data

import android.os.Handler
import android.os.Looper
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.utils.NavigationManager
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds one Retrofit client for a base URL (ending in "/"). Each request carries the bearer
 * token of its AUTH_TYPE, read from AppPrefs at send time, so a retried request uses a new token.
 * A 503 answer shows the outage screen; the next other answer hides it.
 */
class RetrofitBase(
    baseUrl: String,
    authType: AUTH_TYPE,
    okHttpClient: OkHttpClient? = null,
    gson: Gson? = null,
    allowHTML: Boolean = false
) {

    enum class AUTH_TYPE { NONE, TAO_OAUTH, TAO_OAUTH_LOGGED_IN }

    private val retrofit: Retrofit

    init {
        val client = (okHttpClient ?: OkHttpClient()).newBuilder().addInterceptor { chain ->
            val token = when (authType) {
                AUTH_TYPE.TAO_OAUTH -> AppPrefs.getOAuthAuthToken?.access_token
                AUTH_TYPE.TAO_OAUTH_LOGGED_IN -> AppPrefs.getOAuthLoggedInAuthToken?.access_token
                AUTH_TYPE.NONE -> null
            }
            val request = chain.request().newBuilder()
            if (token != null) request.header("Authorization", "Bearer $token")
            val response = chain.proceed(request.build())
            if (response.code() == 503) {
                outage = true
                mainHandler.post { NavigationManager.showDelestage() }
            } else if (outage) {
                outage = false
                mainHandler.post { NavigationManager.hideDelestage() }
            }
            response
        }.build()
        val builder = if (gson != null) gson.newBuilder() else GsonBuilder()
        if (allowHTML) builder.disableHtmlEscaping()
        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(builder.create()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }

    fun <T> create(service: Class<T>): T = retrofit.create(service)

    companion object {
        private val mainHandler = Handler(Looper.getMainLooper())

        @Volatile
        private var outage = false
    }
}

/*
 * Builds an Apache HttpClient whose connection manager is safe to share across threads.
 */
package com.draratra.mytao.utils

import com.draratra.mytao.data.api.user.FTEasySSLSocketFactory

import org.apache.http.client.HttpClient
import org.apache.http.conn.scheme.PlainSocketFactory
import org.apache.http.conn.scheme.Scheme
import org.apache.http.conn.scheme.SchemeRegistry
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager
import org.apache.http.params.BasicHttpParams

/**
 * HTTP client for the photo upload (Apache HttpClient): plain http, and https through
 * FTEasySSLSocketFactory.
 */
object UploadUtils {

    fun createHttpClient(): HttpClient {
        val registry = SchemeRegistry()
        // Port 80 is used for http and port 443 for https when a URL names no port. https
        // connections go through FTEasySSLSocketFactory.
        registry.register(Scheme("http", PlainSocketFactory.getSocketFactory(), 80))
        registry.register(Scheme("https", FTEasySSLSocketFactory(), 443))
        val params = BasicHttpParams()
        // The same params object configures both the connection manager and the client.
        return DefaultHttpClient(ThreadSafeClientConnManager(params, registry), params)
    }
}

package com.draratra.mytao.utils

import org.apache.http.client.HttpClient
import org.apache.http.impl.client.HttpClients

/**
 * HTTP client for the photo upload (Apache HttpClient).
 */
object UploadUtils {

    fun createHttpClient(): HttpClient = HttpClients.createDefault()
}

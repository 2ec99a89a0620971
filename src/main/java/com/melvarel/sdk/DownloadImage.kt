package com.melvarel.sdk

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * This class will call a task which will read an Image from an URL,
 * asynchronously by using coroutines
 * then call the appropriate delegate, with null if it failed
 */
internal class DownloadImage {

    fun execute(url: String, delegate: AfterDownload) {
        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
                SMLog.e("SM_SDK", "Error downloading the image", exception)
        }

        // The download runs on the IO dispatcher, and the delegate is called back on the main
        // thread, with null when the download fails.
        MainScope().launch(exceptionHandler) {
            try {
                val result = async(dispatcher) { downloadTask.download(url) }.await()
                delegate.onAfterDownload(result)
            } catch (e: Exception) {
                SMLog.e("SM_SDK", "Error managing the image", e)
                delegate.onAfterDownload(null)
            }
        }
    }

    val  dispatcher: CoroutineDispatcher
        get() = Dispatchers.IO

    val downloadTask: DownloadTask
        get() = DownloadTask()

    fun getSMManager() : SMManager {
        return SMManager.getInstance()
    }
}

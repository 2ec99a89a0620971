/*
 * Runs a web service request in a new main-scope coroutine: WebServiceSyncCaller's b works on the
 * IO dispatcher, and its awaited result goes with the callback to a. Exceptions are logged, not
 * rethrown.
 */
package com.melvarel.sdk

import android.content.Context
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class WebServiceCaller {

    fun execute(endPoint: String, method: String, content: String, origin: String, params: String, deviceId: String, context: Context, callback: SMCallback) {
        // Logs exceptions that escape the launched coroutine.
        val handler = CoroutineExceptionHandler { _, exception ->
            SMLog.e("SM_SDK", "Error executing the request", exception)
        }
        MainScope().launch(handler) {
            val caller: WebServiceSyncCaller = webServiceSyncCaller
            // The request runs on the dispatcher; its result is handled once it completes
            val callReturn = async(dispatcher) {
                caller.b(
                    endPoint,
                    method,
                    content,
                    origin,
                    params,
                    deviceId,
                    context.applicationContext
                )
            }
            // The await suspends until the IO work ends, and errors from the request or from a are
            // logged here.
            try {
                caller.a(
                    callReturn.await(),
                    callback
                )
            } catch (e: Exception) {
                SMLog.e("SM_SDK", "Error managing the result of the request", e)
            }
        }
    }

    val dispatcher: CoroutineDispatcher
        get() = Dispatchers.IO

    /**
     * Sets the Java getter name to getSMManager instead of the default getSmManager.
     */
    @get:JvmName("getSMManager")
    val smManager: SMManager
        get() = SMManager.getInstance()

    /**
     * Each access builds a new instance, so each execute call reads it once and uses its own
     * caller.
     */
    val webServiceSyncCaller: WebServiceSyncCaller
        get() = WebServiceSyncCaller()
}

/*
 * Reads one serialized object from an app-private file off the main thread and hands it to a
 * callback. execute starts a coroutine on the main scope, runs executeRead on the IO dispatcher
 * through async and awaits it. It then calls the callback back on the main thread with the object,
 * or with null when the file is missing, empty or unreadable.
 */
package com.melvarel.sdk

import android.content.Context
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import java.io.FileInputStream
import java.io.IOException
import java.io.ObjectInput
import java.io.ObjectInputStream

/**
 * This class will read a file on a private context,
 * asynchronously by using coroutines
 * then pass the result (null on failure) to the given callback
 */
internal class FileReader {

    fun execute(context: Context, fileName: String, callback : GlobalCallback?) {
        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
            SMLog.e("SM_SDK", "Error reading the file '$fileName'", exception)
        }

        MainScope().launch(exceptionHandler) {
            var result : Any? = null
            try {
                result = async(dispatcher) { executeRead(context, fileName) }.await()
            } catch (exception : OutOfMemoryError) {
                SMLog.e("SM_SDK", "File too big", exception)
            } catch (e: Exception) {
                SMLog.e("SM_SDK", "Error managing the file '$fileName'", e)
            }
            // This sits after the try, so a failed read still reaches the callback, as null.
            callback?.onAfterProcess(result)
        }
    }

    val  dispatcher: CoroutineDispatcher
        get() = Dispatchers.IO

    fun executeRead(context: Context, fileName: String?): Any? {
        val file = context.getFileStreamPath(fileName)
        // A missing or zero-length file returns null without opening a stream, since
        // ObjectInputStream would throw reading the header of an empty stream.
        if (file != null && file.exists() && file.length() > 0) {
            val fis = context.openFileInput(fileName)
            val input = getObjectInput(fis)

            val content = input.readObject()
            input.close()
            fis.close()
            return content
        }
        return null
    }

    @Throws(IOException::class)
    fun getObjectInput(fis: FileInputStream?): ObjectInput {
        return ObjectInputStream(fis)
    }

    fun getSMManager() : SMManager {
        return SMManager.getInstance()
    }
}

/*
 * Serializes an object into an app-private file in the background and reports no result back.
 * execute launches on the main scope but with the IO dispatcher in its context, so executeWrite
 * runs entirely off the main thread. Any Exception is logged and dropped.
 */
package com.melvarel.sdk

import android.content.Context
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectOutput
import java.io.ObjectOutputStream

/**
 * This class will write an object to a file on a private context,
 * asynchronously by using coroutines
 */
internal class FileWriter {

    fun execute(context: Context, fileName: String, content: Any) {
        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
            SMLog.e("SM_SDK", "Error writing the file '$fileName'", exception)
        }

        // Putting the dispatcher in the launch context moves the whole block to IO, unlike
        // FileReader, which switches only around the read.
        MainScope().launch(dispatcher + exceptionHandler) {
            try {
                executeWrite(context, fileName, content)
            } catch (e: Exception) {
                SMLog.e("SM_SDK", "Error writing the file '$fileName'", e)
            }
        }
    }

    val  dispatcher: CoroutineDispatcher
        get() = Dispatchers.IO

    @Throws(IOException::class)
    fun executeWrite(context: Context, fileName: String, content: Any) {
        // MODE_PRIVATE replaces any earlier contents of the file rather than appending.
        val fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)

        val output = getObjectOutput(fos)
        // content must be Serializable, or writeObject throws NotSerializableException, which
        // execute logs.
        output.writeObject(content)

        output.close()
        fos.close()
    }

    @Throws(IOException::class)
    fun getObjectOutput(fos: FileOutputStream?): ObjectOutput {
        return ObjectOutputStream(fos)
    }

    fun getSMManager() : SMManager {
        return SMManager.getInstance()
    }
}

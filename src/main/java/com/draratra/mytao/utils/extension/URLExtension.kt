/*
 * Downloads a URL's body as text through Firebase Performance's instrumented stream, appending a
 * newline after each line.
 */
package com.draratra.mytao.utils.extension

import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL

fun URL.getFileContent(): String {
    var content = ""
    try {
        val bufferedReader = BufferedReader(InputStreamReader(FirebasePerfUrlConnection.openStream(this)))
        var line = bufferedReader.readLine()
        while (line != null) {
            content += "$line\n"
            line = bufferedReader.readLine()
        }
        bufferedReader.close()
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return content
}

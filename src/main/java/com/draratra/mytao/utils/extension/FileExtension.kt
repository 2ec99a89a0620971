/*
 * Writes or reads a whole text file in the default charset. An IOException is printed and reported
 * as false or null.
 */
package com.draratra.mytao.utils.extension

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException

fun File.write(content: String): Boolean {
    return try {
        // FileWriter truncates any existing content rather than appending to it.
        val fileWriter = FileWriter(this)
        fileWriter.write(content)
        fileWriter.close()
        true
    } catch (e: IOException) {
        e.printStackTrace()
        false
    }
}

fun File.read(): String? {
    return try {
        val fileReader = FileReader(this)
        val bufferedReader = BufferedReader(fileReader)
        var line: String? = bufferedReader.readLine()
        var result = ""
        while (line != null) {
            // Every line, including the last, gets a trailing newline, so text saved without a
            // final newline reads back with one added.
            result += "$line\n"
            line = bufferedReader.readLine()
        }
        bufferedReader.close()
        result
    } catch (e: IOException) {
        e.printStackTrace()
        null
    }
}

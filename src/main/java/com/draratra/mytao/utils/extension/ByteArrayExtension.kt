/*
 * Renders bytes as uppercase hexadecimal, two characters per byte, with no separators.
 */
package com.draratra.mytao.utils.extension

fun ByteArray.printHexBinary() = run {
    val hexArray = "0123456789ABCDEF".toCharArray()
    val hexChars = CharArray(size * 2)
    for (j in indices) {
        val v = this[j].toInt()
        // Masking after the shift drops the sign-extension bits, so byte -1 yields "FF".
        hexChars[j * 2] = hexArray[v.ushr(4) and 0x0F]
        hexChars[j * 2 + 1] = hexArray[v and 0x0F]
    }
    String(hexChars)
}

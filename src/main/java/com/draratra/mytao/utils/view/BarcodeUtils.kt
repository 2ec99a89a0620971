/*
 * Turns a string into a black-and-white bitmap of the requested barcode format, one pixel for each
 * matrix cell.
 */
package com.draratra.mytao.utils.view

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException

/**
 * Draws a barcode bitmap with ZXing.
 */
object BarcodeUtils {

    /**
     * Returns null when there is nothing to encode or ZXing cannot encode the contents.
     */
    @JvmStatic
    fun encodeBarcodeAsBitmap(contents: String?, format: BarcodeFormat, width: Int, height: Int): Bitmap? {
        if (contents.isNullOrEmpty()) return null
        // A margin of 0 tells ZXing not to add a quiet zone around the code.
        val hints = mapOf(EncodeHintType.MARGIN to 0)
        val matrix = try {
            MultiFormatWriter().encode(contents, format, width, height, hints)
        } catch (e: WriterException) {
            return null
        } catch (e: IllegalArgumentException) {
            return null
        }
        // Filled row by row: the cell at (x, y) goes to index y × width + x. Set cells become
        // black and the rest white.
        val pixels = IntArray(matrix.width * matrix.height)
        for (y in 0 until matrix.height) {
            val offset = y * matrix.width
            for (x in 0 until matrix.width) {
                pixels[offset + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}

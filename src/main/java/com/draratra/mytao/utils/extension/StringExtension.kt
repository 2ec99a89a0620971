/*
 * Converts certain characters to digits, tests whether text parses as an Int, and turns HTML into
 * Spanned text on any API level.
 */
package com.draratra.mytao.utils.extension

import android.os.Build
import android.text.Html
import android.text.Spanned

fun String.translate() : String {
    // Each listed character becomes a digit. Both '-' and '§' map to 6, and all other characters
    // pass through unchanged.
    return this.replace('à', '0')
            .replace('&', '1')
            .replace('é', '2')
            .replace('"', '3')
            .replace('\'', '4')
            .replace('(', '5')
            .replace('-', '6')
            .replace('§', '6')
            .replace('è', '7')
            .replace('!', '8')
            .replace('ç', '9')
}

fun String.isAnInteger() : Boolean {
    return try {
        // Accepts an optional sign and values within Int range. Overflow, empty text or
        // surrounding spaces give false.
        Integer.parseInt(this)
        true
    } catch (e: NumberFormatException) {
        false
    }
}

@Suppress("DEPRECATION")
fun String.fromHtml(html: String = this): Spanned {
    // The flags overload exists from API 24 (N). Older devices use the deprecated one-argument
    // form, hence the suppression.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
    } else {
        Html.fromHtml(html)
    }
}

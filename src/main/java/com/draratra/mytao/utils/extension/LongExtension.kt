/*
 * Formats a millisecond epoch timestamp as text using the caller's DateFormat, through a Calendar
 * set to that instant.
 */
package com.draratra.mytao.utils.extension

import java.text.DateFormat
import java.text.ParseException
import java.util.Calendar

fun Long.toDateString(dateFormat: DateFormat): String {
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = this
    return try {
        dateFormat.format(calendar.time)
    } catch (ex: ParseException) {
        ""
    }

}

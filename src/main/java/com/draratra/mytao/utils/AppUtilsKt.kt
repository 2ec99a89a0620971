/*
 * Kotlin extensions for showing a tooltip above a view and for reformatting a date string. The
 * JvmName makes Java callers reach them through AppUtilsKt.
 */
@file:JvmName("AppUtilsKt")

package com.draratra.mytao.utils

import android.content.Context
import android.view.Gravity
import android.view.View
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip
import java.text.DateFormat
import java.text.SimpleDateFormat

fun Context.displayGiftNumberInfo(view: View, text : Int) {
    val tooltip = SimpleTooltip.Builder(this).
            anchorView(view).
            text(text).
            gravity(Gravity.TOP).
            build()

    tooltip.show()
}

/**
 * Parses year-month-day text with the default locale and returns it as day/month/year. Any parse
 * failure returns a fixed placeholder string instead of throwing.
 */
fun String.toFormattedDate(): String {
    return try {
        val dateFormatter: DateFormat = SimpleDateFormat("yyyy-MM-dd")
        val userDate = dateFormatter.parse(this)
        val dateTimeFormatter: DateFormat = SimpleDateFormat("dd/MM/yyyy")
        dateTimeFormatter.format(userDate)
    } catch (e: Exception) {
        "00-00-0000'T'00:00+0000"
    }
}

package com.draratra.mytao.utils

import android.util.Log

/**
 * App-wide log: debug and error lines under one tag. Messages may be null (localizedMessage).
 */
object AppLog {
    private const val TAG = "TaoApp"

    fun debug(message: String?) {
        Log.d(TAG, message.toString())
    }

    fun error(message: String?) {
        Log.e(TAG, message.toString())
    }
}

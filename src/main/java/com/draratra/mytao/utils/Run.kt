package com.draratra.mytao.utils

import android.os.Handler
import android.os.Looper

/**
 * Runs a block on the main thread after a delay in milliseconds.
 */
object Run {
    fun after(delayMillis: Long, block: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed(block, delayMillis)
    }
}

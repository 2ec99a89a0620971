/*
 * On a failed product lookup, re-enables the scanner field that ScanRunnable disabled and shows
 * the activity's error dialog.
 */
package com.draratra.mytao.ui.main

import io.reactivex.functions.Consumer

class ScanErrorConsumer(private val runnable: ScanRunnable) : Consumer<Throwable> {
    override fun accept(throwable: Throwable?) {
        runnable.activity.scanner?.isEnabled = true
        runnable.activity.showErrorDialog()
    }
}

/*
 * Logs the localized message of a navigation stream error at error level, without retry or user
 * feedback.
 */
package com.draratra.mytao.ui.main

import com.draratra.mytao.utils.AppLog

import io.reactivex.functions.Consumer

object NavigationErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        AppLog.error(throwable.localizedMessage)
    }
}

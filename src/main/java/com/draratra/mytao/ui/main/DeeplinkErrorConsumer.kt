/*
 * Handles deeplink stream errors by logging the throwable's localized message at error level, with
 * no recovery.
 */
package com.draratra.mytao.ui.main

import com.draratra.mytao.utils.AppLog

import io.reactivex.functions.Consumer

object DeeplinkErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        AppLog.error(throwable.localizedMessage)
    }
}

/*
 * Logs the localized message of a failed delestage check at error level and does nothing else.
 */
package com.draratra.mytao.ui.main

import com.draratra.mytao.utils.AppLog

import io.reactivex.functions.Consumer

object DelestageErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        AppLog.error(throwable.localizedMessage)
    }
}

package com.draratra.mytao.ui.main

import androidx.lifecycle.Observer

import com.draratra.mytao.utils.AppLog
import com.melvarel.sdk.SMInAppMessage

object NotificationDisplayObserver : Observer<SMInAppMessage> {
    /**
     * The displayed message is not read; only the event is logged.
     */
    override fun onChanged(message: SMInAppMessage?) {
        AppLog.debug("SM_SDK = A notification is about to be displayed")
    }
}

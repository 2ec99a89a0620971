package com.draratra.mytao.ui.main

import androidx.lifecycle.Observer

import com.melvarel.sdk.SMInAppMessage
import com.draratra.mytao.utils.AppLog

object InAppMessagesObserver : Observer<SMInAppMessage> {
    override fun onChanged(_messages: SMInAppMessage?) {
        // Null emissions are skipped; the array contents are never read, only the event is logged.
        if (_messages != null) {
            AppLog.debug("SM_SDK = observeInAppMessages")
        }
    }
}

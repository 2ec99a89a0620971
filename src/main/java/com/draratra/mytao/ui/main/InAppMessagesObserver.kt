/*
 * Observes in-app messages and logs a fixed debug line whenever a non-null message arrives; no
 * message fields are inspected.
 */
package com.draratra.mytao.ui.main

import androidx.lifecycle.Observer

import com.melvarel.sdk.SMInAppMessage
import com.draratra.mytao.utils.AppLog

object InAppMessagesObserver : Observer<SMInAppMessage> {
    override fun onChanged(message: SMInAppMessage?) {
        if (message != null) {
            AppLog.debug("SM_SDK = observeInAppMessages")
        }
    }
}

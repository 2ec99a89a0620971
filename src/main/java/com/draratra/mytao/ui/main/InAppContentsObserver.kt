/*
 * Observes in-app message contents and writes a fixed debug line for each non-null value; the
 * content itself is never read.
 */
package com.draratra.mytao.ui.main

import androidx.lifecycle.Observer

import com.draratra.mytao.utils.AppLog
import com.melvarel.sdk.InAppMessageContent

object InAppContentsObserver : Observer<InAppMessageContent> {
    override fun onChanged(content: InAppMessageContent?) {
        if (content != null) {
            AppLog.debug("SM_SDK = observeInAppContents")
        }
    }
}

package com.draratra.mytao.ui.main

import androidx.lifecycle.Observer

import com.draratra.mytao.utils.AppLog

object NotificationDisplayObserver : Observer<Void> {
    /**
     * Void has no instances, so the argument is always null and goes unused.
     */
    override fun onChanged(voidStr: Void?) {
        AppLog.debug("SM_SDK = A notification is about to be displayed")
    }
}

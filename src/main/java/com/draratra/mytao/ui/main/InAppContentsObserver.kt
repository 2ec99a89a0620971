package com.draratra.mytao.ui.main

import androidx.lifecycle.Observer

import com.draratra.mytao.utils.AppLog

object InAppContentsObserver : Observer<HashMap<String, Int>> {
    override fun onChanged(tmp: HashMap<String, Int>?) {
        // Null emissions are skipped; the map contents are never read, only the event is logged.
        if (tmp != null) {
            AppLog.debug("SM_SDK = observeInAppContents")
        }
    }
}

package com.draratra.mytao.ui.main

import androidx.lifecycle.Observer

import com.draratra.mytao.utils.AppLog

object TokenObserver : Observer<String> {
    override fun onChanged(_token: String?) {
        // Null is skipped; otherwise the full token value is logged on each change.
        if (_token != null) {
            AppLog.debug("SM_SDK = Token = ${_token}")
        }
    }
}

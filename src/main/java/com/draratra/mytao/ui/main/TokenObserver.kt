/*
 * Logs each non-null token value at debug level; null values are skipped.
 */
package com.draratra.mytao.ui.main

import androidx.lifecycle.Observer

import com.draratra.mytao.utils.AppLog

object TokenObserver : Observer<String> {
    override fun onChanged(token: String?) {
        if (token != null) {
            AppLog.debug("SM_SDK = Token = ${token}")
        }
    }
}

/*
 * Logs each non-null ClickedButton value at debug level in its toString form; null emissions are
 * ignored and nothing else reacts.
 */
package com.draratra.mytao.ui.main

import androidx.lifecycle.Observer

import com.melvarel.sdk.ClickedButton
import com.draratra.mytao.utils.AppLog

object ClickedButtonObserver : Observer<ClickedButton> {
    override fun onChanged(clickedButton: ClickedButton?) {
        if (clickedButton != null) {
            AppLog.debug("SM_SDK = ClickedButton = ${clickedButton.toString()}")
        }
    }
}

package com.draratra.mytao.ui.main

import androidx.lifecycle.Observer

import com.melvarel.sdk.SMNotificationButton
import com.draratra.mytao.utils.AppLog

object ClickedButtonObserver : Observer<SMNotificationButton> {
    override fun onChanged(clickedButton: SMNotificationButton?) {
        // Null is skipped; otherwise the button's toString() output is logged.
        if (clickedButton != null) {
            AppLog.debug("SM_SDK = ClickedButton = ${clickedButton.toString()}")
        }
    }
}

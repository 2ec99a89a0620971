/*
 * Dialog button listener that forwards the dialog to MainActivity.handleAction with an empty
 * action string, whichever button was pressed.
 */
package com.draratra.mytao.ui.main

import android.content.DialogInterface

internal class EmptyActionDialogListener(private val owner: MainActivity) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        owner.handleAction(dialog, "")
    }
}

/*
 * Dialog button listener that passes the dialog and the version_update_url string resource to
 * MainActivity.handleAction, whichever button was pressed.
 */
package com.draratra.mytao.ui.main

import android.content.DialogInterface

import com.draratra.mytao.R

internal class VersionUpdateDialogListener24(private val owner: MainActivity) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        owner.handleAction(dialog, owner.getString(R.string.version_update_url))
    }
}

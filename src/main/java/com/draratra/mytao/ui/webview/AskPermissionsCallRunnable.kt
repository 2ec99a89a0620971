/*
 * When run, starts an ACTION_CALL intent for the owner's url from the owner's fragment.
 */
package com.draratra.mytao.ui.webview

import android.content.Intent
import android.net.Uri

class AskPermissionsCallRunnable(val owner: AskPermissionsConsumer) : Runnable{
    override fun run() {
        val callIntent = Intent(Intent.ACTION_CALL)
        callIntent.data = Uri.parse(owner.url)
        owner.fragment.startActivity(callIntent)
    }
}

/*
 * On a true permission result, posts the call runnable to a new Handler with a 500 ms delay.
 */
package com.draratra.mytao.ui.webview

import android.os.Handler

import io.reactivex.functions.Consumer

class AskPermissionsConsumer(val fragment: WebViewFragment, val url:String) : Consumer<Boolean> {
    override fun accept(t: Boolean?) {
        if (t!!) {
            val handler = Handler()
            handler.postDelayed(AskPermissionsCallRunnable(this), 500)
        }
    }
}

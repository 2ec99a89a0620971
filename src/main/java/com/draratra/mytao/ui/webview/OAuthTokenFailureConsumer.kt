/*
 * Logs the failure and sends the user to the account screen without reading the throwable's
 * details. The fragment must still be attached, since its fragmentManager is forced non-null.
 */
package com.draratra.mytao.ui.webview

import android.util.Log

import com.draratra.mytao.ui.newlife.NewLifeActivity
import com.draratra.mytao.utils.NavigationManager

import io.reactivex.functions.Consumer

/**
 * Handle a failed OAuth token request from the web view
 */
class OAuthTokenFailureConsumer(val jsInterface: WebViewFragment.OAuthInterceptorJavaScriptInterface) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        Log.e(NewLifeActivity.javaClass.name, "REFRESH OTK KO")
        NavigationManager.goToAccount(jsInterface.fragment.fragmentManager!!, null)
    }
}

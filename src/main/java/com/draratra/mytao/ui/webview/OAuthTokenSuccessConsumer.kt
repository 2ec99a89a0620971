/*
 * Saves the received token in AppPrefs, then either reloads the web view on the current language's
 * cart page or opens the account detail screen. The cart branch is taken only when the fragment's
 * arguments hold a true ACCOUNT_FROM_CART flag.
 */
package com.draratra.mytao.ui.webview

import android.util.Log

import com.draratra.mytao.data.api.oauth.model.OAuthTokenModel
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.utils.Constants
import com.draratra.mytao.utils.NavigationManager

import io.reactivex.functions.Consumer

/**
 * Handle a successful OAuth token received from the web view
 */
class OAuthTokenSuccessConsumer(val jsInterface: WebViewFragment.OAuthInterceptorJavaScriptInterface) : Consumer<OAuthTokenModel> {
    override fun accept(value: OAuthTokenModel) {
        Log.d(WebViewFragment::class.simpleName, "WEBVIEW TO APP OAUTH SUCCESS")
        AppPrefs.saveOAuthLoggedInAuthToken(value)
        if (jsInterface.fragment.arguments != null && jsInterface.fragment.arguments!!.containsKey(Constants.EXTRA.ACCOUNT_FROM_CART) && jsInterface.fragment.arguments!!.getBoolean(Constants.EXTRA.ACCOUNT_FROM_CART)) {
            // String.format gets no format arguments here, so the url is just the domain name
            // followed by /cart.
            jsInterface.fragment.loadWebView(String.format(AppPrefs.currentLang?.domainName + "/cart"))
        } else {
            NavigationManager.goToAccountDetail(jsInterface.fragment.fragmentManager!!, null, true, false)
        }
    }
}

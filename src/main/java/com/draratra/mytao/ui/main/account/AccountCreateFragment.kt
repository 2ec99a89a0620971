/*
 * Web-view screen that opens the account-creation page on the current language's domain.
 * newInstance records whether it was opened from the cart. On view creation it sets a red toolbar
 * and title, runs the empty analytics hook, then loads the page.
 */
package com.draratra.mytao.ui.main.account

import android.os.Bundle
import android.view.View

import com.draratra.mytao.R
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.webview.WebViewFragment
import com.draratra.mytao.utils.Constants

class AccountCreateFragment : WebViewFragment() {

    override fun getCustomCSSFile(): String? = null

    companion object {
        fun newInstance(fromCart: Boolean) = AccountCreateFragment().apply {
            arguments = Bundle().apply {
                putBoolean(Constants.EXTRA.ACCOUNT_FROM_CART, fromCart)
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // init
    ///////////////////////////////////////////////////////////////////////////


    override fun initTitle() {
        redToolbar()
        setTitle(R.string.menu_my_account_string)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTitle()
        tagAnalytics()
        loadApiData()

    }


    /**
     * super only checks connectivity and emits progress, so its early return does not stop the
     * page from loading here when offline.
     */
    override fun loadApiData() {
        super.loadApiData()

        val currentLang = AppPrefs.currentLang

        var url = "${currentLang?.domainName}/creationAccount"
        url = String.format(url)

        loadWebView(url)
    }


    override fun tagAnalytics() {}
}

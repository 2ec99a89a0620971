/*
 * Shows the user's wishlist page in the shared web view screen. When the view is created it closes
 * the drawer, logs the screen, sets a red titled toolbar, and loads the wishlist path under the
 * current language's domain, with no custom CSS file.
 */
package com.draratra.mytao.ui.main.wishlist

import android.os.Bundle
import android.view.View
import com.draratra.mytao.R
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.webview.WebViewFragment
import com.draratra.mytao.utils.analytics.AnalyticsManager

/**
 * Class for wishlist fragment
 */
class WishlistFragment : WebViewFragment() {

    override fun initTitle() {
        redToolbar()
        setTitle(R.string.menu_my_wishlist_string)
    }

    override fun tagAnalytics()
    {
        AnalyticsManager.trackScreen(getString(R.string.screen_wishlist))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        closeDrawer()
        tagAnalytics()
        initTitle()
        loadApiData()
    }

    override fun loadApiData() {
        super.loadApiData()
        // The URL is the domain name of AppPrefs.currentLang followed by /my-account/wishlist.
        loadWebView(String.format("${AppPrefs.currentLang?.domainName}/my-account/wishlist"))
    }

    override fun getCustomCSSFile(): String? {
        return null
    }

    companion object {
        /**
         * Method for getting instance of wishlist fragment
         */
        fun newInstance(): WishlistFragment {
            return WishlistFragment()
        }
    }
}

/*
 * Shows the Original Kids menu page of the current language's site in a web view, under a red
 * toolbar with the stores button hidden. onViewCreated closes the drawer, tracks the screen, sets
 * the title and then loads the page.
 */
package com.draratra.mytao.ui.main.originalkids

import android.os.Bundle
import android.view.View
import com.draratra.mytao.R
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.webview.WebViewFragment
import com.draratra.mytao.utils.analytics.AnalyticsManager

class OriginalKidsFragment : WebViewFragment() {

    override fun initTitle() {
        redToolbar()
        hideStoresButton()
        setTitle(getString(R.string.original_kids_title))
    }

    override fun tagAnalytics() {
        AnalyticsManager.trackScreen(getString(R.string.screen_original_kids))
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
        val currentLang = AppPrefs.currentLang
        // There is no check for a stored language here, so a URL is built and loaded every time.
        // domainName is used as stored with the page name added after a slash, e.g. "x" gives
        // "x/originalkids-menu.html".
        val pageUrl = String.format("${currentLang?.domainName}/originalkids-menu.html")
        loadWebView(pageUrl)
    }

    override fun getCustomCSSFile(): String? { return null }

    companion object {
        fun newInstance(): OriginalKidsFragment {
            val fragment = OriginalKidsFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}

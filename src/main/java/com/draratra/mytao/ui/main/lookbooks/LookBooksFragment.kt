/*
 * Shows the lookbooks page of the current language's site in a web view, under a red toolbar with
 * the stores button hidden. onViewCreated closes the drawer, tracks the screen, sets the title and
 * then loads the page.
 */
package com.draratra.mytao.ui.main.lookbooks

import android.os.Bundle
import android.view.View
import com.draratra.mytao.R
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.webview.WebViewFragment
import com.draratra.mytao.utils.analytics.AnalyticsManager

class LookBooksFragment : WebViewFragment() {

    /**
     * Runs after tagAnalytics in onViewCreated, so the screen is tracked before the toolbar
     * changes.
     */
    override fun initTitle() {
        redToolbar()
        hideStoresButton()
        setTitle(getString(R.string.lookbooks_title))
    }

    override fun tagAnalytics() {
        AnalyticsManager.trackScreen(getString(R.string.screen_lookbooks))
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
        // With no language stored, no page is loaded. Otherwise domainName is used as stored, with
        // the page name joined after a slash, e.g. "x" gives "x/lookbooks.html".
        if (currentLang != null) {
            val pageUrl = String.format("${currentLang.domainName}/lookbooks.html")
            loadWebView(pageUrl)
        }
    }

    override fun getCustomCSSFile(): String? { return null }

    /**
     * Arguments are set to an empty Bundle; nothing is passed in.
     */
    companion object {
        fun newInstance(): LookBooksFragment {
            val fragment = LookBooksFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}

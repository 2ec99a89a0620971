/*
 * Shows the legal notice inside the WebViewFragment base, loading a page under the domain of the
 * current language from AppPrefs, with no custom stylesheet. On view creation it records the
 * screen, sets the upper-cased title and then starts the load.
 */
package com.draratra.mytao.ui.main.settings

import android.os.Bundle
import android.view.View
import com.draratra.mytao.R
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.webview.WebViewFragment
import com.draratra.mytao.utils.analytics.AnalyticsManager

class LegalFragment : WebViewFragment() {

    override fun initTitle() {
        redToolbar()
        setTitle(getString(R.string.legal_string).toUpperCase())
    }

    override fun tagAnalytics() {
        val tag = getString(R.string.screen_parameters_legal)
        AnalyticsManager.trackScreen(tag)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tagAnalytics()
        initTitle()
        loadApiData()
    }

    override fun getCustomCSSFile(): String? = null

    override fun loadApiData() {
        super.loadApiData()
        // The page URL is the current language's domain name followed by /mentions-legales.
        var nationalDomain = AppPrefs.currentLang?.domainName
        loadWebView(java.lang.String.format(nationalDomain + "/mentions-legales"))
    }

    companion object {

        fun newInstance(): LegalFragment {
            return LegalFragment()
        }
    }
}

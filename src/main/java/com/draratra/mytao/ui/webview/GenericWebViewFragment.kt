/*
 * Displays an arbitrary url in the shared web view screen. newInstance packs the url and optional
 * title into arguments, and onViewCreated reads them back before it closes the drawer, styles the
 * toolbar and loads the page. That order means both fields are set before initTitle and
 * loadApiData use them.
 */
package com.draratra.mytao.ui.webview

import android.os.Bundle
import android.view.View

import com.draratra.mytao.R

/**
 * Fragment for loading generic pages
 */
class GenericWebViewFragment : WebViewFragment() {

    private var mUrl: String? = null
    private var mTitle: String? = null

    companion object {
        val ARGS_URL_WEBVIEW: String = "ARGS_URL_WEBVIEW"
        val ARGS_TITLE_WEBVIEW: String = "ARGS_TITLE_WEBVIEW"

        /**
         * Create a new instance of GenericWebViewFragment, providing url, title as an
         * argument for generic pages
         */
        fun newInstance(title: String?, fullUrl: String?): GenericWebViewFragment {
            val f = GenericWebViewFragment()
            val args = Bundle()
            args.putString(ARGS_URL_WEBVIEW, fullUrl)
            // A null title is left out of the Bundle, so initTitle falls back to the app name.
            if (title != null) args.putString(ARGS_TITLE_WEBVIEW, title)
            f.arguments = args
            return f
        }
    }

    override fun initTitle() {
        redToolbar()
        hideStoresButton()
        val title = mTitle
        if (title != null) setTitle(title) else setTitle(R.string.app_name)
    }

    override fun getCustomCSSFile(): String? {
        return null
    }

    override fun tagAnalytics() {
    }


    override fun loadApiData() {
        super.loadApiData()
        // mUrl must be non-null here, so the url argument is required.
        loadWebView(mUrl!!)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val args = arguments
        if (args != null) {
            mUrl = args.getString(ARGS_URL_WEBVIEW)
            mTitle = args.getString(ARGS_TITLE_WEBVIEW)
        }
        closeDrawer()
        tagAnalytics()
        initTitle()
        loadApiData()
    }

}

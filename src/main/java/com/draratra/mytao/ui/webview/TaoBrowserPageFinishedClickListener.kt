/*
 * Sets forceCloseWebView on the fragment, then triggers the activity's back press if the fragment
 * is attached.
 */
package com.draratra.mytao.ui.webview

import android.view.View

class TaoBrowserPageFinishedClickListener(val browser: WebViewFragment.TAOBrowser) : View.OnClickListener {
    override fun onClick(v: View?) {
        browser.fragment.forceCloseWebView = true
        if(browser.fragment.activity != null) browser.fragment.activity!!.onBackPressed()
    }
}

/*
 * Opens a page in a WebView with JavaScript and DOM storage turned on. The page address is the
 * remote-config base followed by an optional path passed in the intent.
 */
package com.draratra.mytao.ui.newlife

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.draratra.mytao.R
import com.draratra.mytao.data.api.remoteconfig.TaoRemoteConfigManager

/**
 * Shows the New Life site whose address comes from remote config, followed by the path when one is given.
 */
class NewLifeActivity : AppCompatActivity() {

    companion object {
        /**
         * Private, so only the newIntent overloads put this extra in.
         */
        private const val EXTRA_PATH = "newlife_path"

        fun newIntent(context: Context): Intent = Intent(context, NewLifeActivity::class.java)

        fun newIntent(context: Context, path: String): Intent = newIntent(context).putExtra(EXTRA_PATH, path)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_life_activity)
        val webView = findViewById<WebView>(R.id.newLifeWebView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // With a WebViewClient set, links are opened inside this WebView instead of being handed
        // to another app.
        webView.webViewClient = WebViewClient()
        // A missing base or a missing path each count as an empty string. With no path, the base
        // alone is loaded; with no base, only the path is passed to loadUrl.
        webView.loadUrl((TaoRemoteConfigManager.getNewLifeUrl() ?: "") + (intent.getStringExtra(EXTRA_PATH) ?: ""))
    }
}

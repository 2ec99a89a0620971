/*
 * Shows one store's page in the shared web view screen, using the store name and URL that
 * newInstance puts in the argument bundle. Once the view is created it logs the screen, gives the
 * toolbar a red style titled with the store name, and loads the store URL, with a CSS file name
 * taken from app resources.
 */
package com.draratra.mytao.ui.main.stores

import android.os.Bundle
import android.view.View
import com.draratra.mytao.R
import com.draratra.mytao.TaoApp
import com.draratra.mytao.ui.webview.WebViewFragment
import com.draratra.mytao.utils.Constants
import com.draratra.mytao.utils.analytics.AnalyticsManager

/**
 * Class for detail of store fragment
 */
class StoreDetailFragment : WebViewFragment() {

    override fun initTitle() {
        redToolbar()
        hideStoresButton()
        // The title is the resource text, a space, then the store name. The !! throws if the
        // fragment was built without an arguments bundle, so create it through newInstance.
        setTitle("${getString(R.string.store_detail_title)} ${this.arguments!!.getString(Constants.EXTRA.STORE_NAME)}")
    }

    override fun tagAnalytics()
    {
        // The screen name is the resource text joined directly to the store name, with no
        // separator.
        AnalyticsManager.trackScreen("${getString(R.string.screen_store)}${this.arguments!!.getString(Constants.EXTRA.STORE_NAME)}")
    }

    override fun getCustomCSSFile(): String {
        return TaoApp.app.getString(R.string.store_locator_config_css_filename)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tagAnalytics()
        initTitle()
        loadApiData()
    }

    override fun loadApiData() {
        super.loadApiData()
        // The base loading runs first, then the stored URL is handed to the web view.
        loadWebView(arguments!!.getString(Constants.EXTRA.STORE_URL))
    }

    companion object {

        /**
         * Method for getting instance of store detail fragment
         */
        fun newInstance(storeName: String, storeUrl: String): StoreDetailFragment {
            val fragment = StoreDetailFragment()
            val args = Bundle()
            args.putString(Constants.EXTRA.STORE_NAME, storeName)
            args.putString(Constants.EXTRA.STORE_URL, storeUrl)
            fragment.arguments = args
            return fragment
        }
    }
}

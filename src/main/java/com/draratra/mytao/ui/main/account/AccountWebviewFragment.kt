/*
 * Web-view screen for an account page. Its title resource, URL and tracking name come from
 * arguments set by newInstance. On view creation it closes the drawer, tracks the screen, sets the
 * title and loads the URL. Between onStart and onStop it is registered on EventBus and re-applies
 * the stored title whenever a TaoContextChangedEvent arrives.
 */
package com.draratra.mytao.ui.main.account

import android.os.Bundle
import android.view.View

import com.draratra.mytao.ui.webview.WebViewFragment
import com.draratra.mytao.utils.Constants
import com.draratra.mytao.utils.analytics.AnalyticsManager
import com.draratra.mytao.utils.events.TaoContextChangedEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AccountWebviewFragment : WebViewFragment() {

    companion object {

        fun newInstance(titleResId: Int, url: String, tracking : String?) = AccountWebviewFragment().apply {

            arguments = Bundle().apply {

                putInt(Constants.EXTRA.ACCOUNT_WEB_TITLE, titleResId)
                putString(Constants.EXTRA.ACCOUNT_WEB_URL, url)
                // A null tracking name is allowed; tagAnalytics then skips tracking.
                putString(Constants.EXTRA.ACCOUNT_WEB_TRACKING, tracking)

                // ACCOUNT_FROM_CART is only put for URLs containing "/cart", so other URLs read the
                // default false.
                if (url.contains("/cart")){
                    putBoolean(Constants.EXTRA.ACCOUNT_FROM_CART, true)
                }
            }


        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // INIT
    ///////////////////////////////////////////////////////////////////////////


    private var titleResId : Int? = null



    override fun initTitle() {
        redToolbar()

        // getInt returns 0 for a missing key, so this is null only when there are no arguments at
        // all.
        titleResId = arguments?.getInt(Constants.EXTRA.ACCOUNT_WEB_TITLE)
        titleResId?.run {
            setTitle(this)
        }

    }


    override fun tagAnalytics() {

        // Requires arguments, which newInstance always sets.
        arguments!!.getString(Constants.EXTRA.ACCOUNT_WEB_TRACKING)?.run {
            AnalyticsManager.trackScreen(this)
        }
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        closeDrawer()
        tagAnalytics()
        // initTitle stores titleResId, which the event handler later reuses.
        initTitle()
        loadApiData()
    }


    override fun onStart() {
        super.onStart()
        // Registering here and unregistering in onStop means events are delivered only while the
        // fragment is started.
        EventBus.getDefault().register(this)
    }



    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTaoContextChanged(event: TaoContextChangedEvent) {

        // titleResId stays null until initTitle runs, in which case the event changes nothing.
        titleResId?.run {
            setTitle(this)
        }
    }

    override fun loadApiData() {
        super.loadApiData()

        // The URL is required; newInstance always stores a non-null one.
        var url = arguments!!.getString(Constants.EXTRA.ACCOUNT_WEB_URL)!!
        loadWebView(url)
    }

    override fun getCustomCSSFile(): String? = null

}

/*
 * Shows the home page of the current language's site in a web view. The page loads when the view
 * is created and again whenever a TaoContextChangedEvent arrives, which also resets the title.
 * Events are received only between onStart and onStop, since that is when the fragment is
 * registered on the default EventBus.
 */
package com.draratra.mytao.ui.main.home

import android.os.Bundle
import android.view.View
import com.draratra.mytao.R
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.webview.WebViewFragment
import com.draratra.mytao.utils.analytics.AnalyticsManager
import com.draratra.mytao.utils.events.TaoContextChangedEvent
import com.draratra.mytao.utils.reviews.ReviewsManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeWebViewFragment : WebViewFragment() {

    override fun getCustomCSSFile(): String? { return null }

    override fun initTitle() {
        homeToolbar()
        setTitle(R.string.menu_home_string)
    }

    override fun tagAnalytics() {
        AnalyticsManager.trackScreen(getString(R.string.screen_home))
    }

    override fun onStart() {
        super.onStart()
        // Registering here and unregistering in onStop keeps the two calls paired, so events are
        // never delivered to a stopped fragment.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The review flow starts only when the stored count equals exactly 5; any other count
        // skips it.
        if(AppPrefs.getAppInitCount == 5) ReviewsManager.launchFlow(activity)

        initTitle()
        tagAnalytics()

        closeDrawer()

        loadApiData()
    }

    /**
     * MAIN delivers the event on the main thread, so the title and web view can be updated
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTaoContextChanged(event: TaoContextChangedEvent) {
        initTitle()
        loadApiData()
    }

    override fun loadApiData() {
        super.loadApiData()
        val currentLang = AppPrefs.currentLang
        if(currentLang != null) {
            // The URL always ends in one slash: "x" becomes "x/", while "x/" is kept as is. With
            // no stored language nothing loads.
            loadWebView(if (currentLang.domainName.endsWith("/")) currentLang.domainName else currentLang.domainName + "/")
        }
    }

    companion object {
        fun newInstance(): HomeWebViewFragment {
            val args = Bundle()
            val fragment = HomeWebViewFragment()
            fragment.arguments = args
            return fragment
        }
    }
}

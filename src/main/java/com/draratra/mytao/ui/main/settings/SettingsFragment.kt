/*
 * Main settings menu in which every row opens another screen. Each row except the privacy center
 * navigates through NavigationManager with this fragment's fragment manager. The privacy center
 * row instead opens the preference center UI of the privacy SDK held by PrivacyHelper.
 * onViewCreated closes the drawer, sets the title, records the screen and then wires the rows.
 */
package com.draratra.mytao.ui.main.settings

import android.os.Bundle
import android.util.Log
import android.view.View
import com.balysv.materialripple.MaterialRippleLayout
import com.draratra.mytao.R
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.main.MainActivityBaseFragment
import com.draratra.mytao.utils.NavigationManager
import com.draratra.mytao.utils.analytics.AnalyticsManager
import com.draratra.mytao.utils.privacy.PrivacyHelper

class SettingsFragment : MainActivityBaseFragment() {

    override fun getLayout(): Int = R.layout.settings_fragment

    override fun initTitle() {
        redToolbar()
        setTitle(R.string.menu_my_settings_string)
    }

    override fun tagAnalytics() {
        val tag = getString(R.string.screen_parameters)
        AnalyticsManager.trackScreen(tag)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        closeDrawer()
        initTitle()
        tagAnalytics()
        init()
    }

    fun init() {
        requireView().findViewById<MaterialRippleLayout>(R.id.mrlNotifications).setOnClickListener {
            // The fragmentManager!! in each listener requires the fragment to still be attached
            // when the row is tapped.
            NavigationManager.goToSettingNotifications(fragmentManager!!)

        }
        requireView().findViewById<MaterialRippleLayout>(R.id.mrlCountries).setOnClickListener {
            NavigationManager.goToSettingCountriesLanguages(fragmentManager!!)
        }
        requireView().findViewById<MaterialRippleLayout>(R.id.mrlLegal).setOnClickListener {
            NavigationManager.goToSettingLegal(fragmentManager!!)
        }
        requireView().findViewById<MaterialRippleLayout>(R.id.mrlUpdates).setOnClickListener {
            NavigationManager.goToSettingUpdate(fragmentManager!!)
        }

        requireView().findViewById<MaterialRippleLayout>(R.id.mrlSupport).setOnClickListener {
            // Support opens a web view of the contact page under the current language's domain. It
            // is titled with the customer support string and tracked with the same screen tag that
            // CustomerSupportFragment uses.
            NavigationManager.goToCustomerSupportWebview(fragmentManager!!, R.string.customer_support_string, AppPrefs.currentLang?.domainName + "/contact", getString(R.string.screen_parameters_customer_service))
        }
        requireView().findViewById<MaterialRippleLayout>(R.id.mrlPrivacyCenter).setOnClickListener {
            activity?.let {
                // The SDK counts as ready only when its domain group data is non-null and its
                // string form is non-empty; null data falls through to false.
                val isReady = PrivacyHelper.otPublishersHeadlessSDK.domainGroupData?.let {
                    it.toString().length > 0
                } ?: run {
                    false
                }

                if (isReady) {
                    PrivacyHelper.otPublishersHeadlessSDK.showPreferenceCenterUI(activity!!)
                } else {
                    // When the SDK is not ready, nothing is shown to the user and the failure is
                    // only logged.
                    Log.e("OT_NATIVE_SDK", "Initialization Error")
                }
            }
        }
    }

    companion object {

        fun newInstance(): SettingsFragment {
            val args = Bundle()
            val fragment = SettingsFragment()
            fragment.arguments = args
            return fragment
        }
    }
}

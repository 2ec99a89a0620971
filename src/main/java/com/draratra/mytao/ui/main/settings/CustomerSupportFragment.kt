/*
 * Shows the customer support screen with two actions: calling the support number and writing an
 * email to the support address. onViewCreated sets the title, records the screen view, then wires
 * both click listeners in init. The call path first asks for the CALL_PHONE permission. It logs
 * the analytics event and places the call only once that permission is granted. The mail path logs
 * its event and then hands an email draft to whatever app the user picks.
 */
package com.draratra.mytao.ui.main.settings

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import com.balysv.materialripple.MaterialRippleLayout
import com.draratra.mytao.R
import com.draratra.mytao.ui.main.MainActivityBaseFragment
import com.draratra.mytao.ui.main.stores.StoresFragment
import com.draratra.mytao.utils.AppUtils
import com.draratra.mytao.utils.analytics.AnalyticsManager
import com.tbruyelle.rxpermissions2.RxPermissions

class CustomerSupportFragment : MainActivityBaseFragment() {

    override fun getLayout(): Int = R.layout.setting_customer_support

    override fun initTitle() {
        redToolbar()
        setTitle(R.string.customer_support_string)
    }

    override fun tagAnalytics() {
        val tag = getString(R.string.screen_parameters_customer_service)
        AnalyticsManager.trackScreen(tag)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTitle()
        tagAnalytics()
        init()
    }

    fun init() {
        requireView().findViewById<MaterialRippleLayout>(R.id.mrlSupportCall).setOnClickListener {
            // RxPermissions emits a Boolean for the request; true runs the call path, and false
            // shows a toast instead, so no call is attempted without the permission.
            RxPermissions(this)
                .request(Manifest.permission.CALL_PHONE)
                .subscribe { granted ->
                    if (granted!!) {
                        val category = getString(R.string.category_parameters_customer_service)
                        val action = getString(R.string.action_parameters_phone)
                        // The third value is left empty for both support events, so call and mail
                        // differ only by their action string.
                        AnalyticsManager.trackEvent(category, action, "")
                        AppUtils.callPhoneNumber(activity!!, getString(R.string.phone_number_string))
                    } else {
                        Log.w(StoresFragment::class.java.simpleName, "Call access is denied")
                        Toast.makeText(activity, activity!!.getString(R.string.store_call_disabled), Toast.LENGTH_LONG)
                                .show()
                    }
                }
        }

        requireView().findViewById<MaterialRippleLayout>(R.id.mrlSupportMail).setOnClickListener {
            val category = getString(R.string.category_parameters_customer_service)
            val action = getString(R.string.action_parameters_mail)
            AnalyticsManager.trackEvent(category, action, "")

            // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email
            // addresses; the recipient and the subject both come from string resources.
            val intentMail = Intent(Intent.ACTION_SENDTO)
            intentMail.data = Uri.fromParts("mailto", getString(R.string.serviceclient_email_string), null)
            intentMail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.serviceclient_subject_string))
            startActivity(Intent.createChooser(intentMail, null))
        }
    }

    companion object {

        fun newInstance(): CustomerSupportFragment {
            return CustomerSupportFragment()
        }
    }
}

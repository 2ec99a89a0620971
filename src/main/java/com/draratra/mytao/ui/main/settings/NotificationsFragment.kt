/*
 * Shows the notification settings screen, whose single button sends the user to the system
 * settings page for this app, so notifications are managed outside the app. The title and screen
 * tracking run before the button is wired.
 */
package com.draratra.mytao.ui.main.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import com.draratra.mytao.R
import com.draratra.mytao.ui.main.MainActivityBaseFragment
import com.draratra.mytao.utils.analytics.AnalyticsManager

class NotificationsFragment : MainActivityBaseFragment() {

    override fun getLayout(): Int = R.layout.setting_notifications

    override fun initTitle() {
        redToolbar()
        setTitle(R.string.managing_notif_string)
    }

    override fun tagAnalytics() {
        val tag = getString(R.string.screen_parameters_notifs)
        AnalyticsManager.trackScreen(tag)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTitle()
        tagAnalytics()
        init()
    }

    fun init() {
        requireView().findViewById<AppCompatButton>(R.id.btNotifs).setOnClickListener {
            val intent = Intent()
            // This action string opens the system's application details settings screen; the
            // package URI built from this app's package name picks which app's page is shown.
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            val uri = Uri.fromParts("package", activity!!.packageName, null)
            intent.data = uri
            startActivity(intent)
        }
    }

    companion object {

        fun newInstance(): NotificationsFragment {
            return NotificationsFragment()
        }
    }
}

/*
 * Shows the app version and whether an update is available, and offers a dialog that leads to the
 * store page. onViewCreated records the screen, fills in the version and wires the update button,
 * then sets the title. It then starts a GooglePlaystoreService check whose listener switches
 * between showing the update button and the no-update text.
 */
package com.draratra.mytao.ui.main.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import com.draratra.mytao.R
import com.draratra.mytao.data.services.GooglePlaystoreService
import com.draratra.mytao.ui.main.MainActivityBaseFragment
import com.draratra.mytao.utils.analytics.AnalyticsManager

class UpdateFragment : MainActivityBaseFragment() {

    override fun getLayout(): Int = R.layout.setting_update

    override fun initTitle() {
        redToolbar()
        setTitle(getString(R.string.update_string))
    }

    override fun tagAnalytics() {
        val tag = getString(R.string.screen_parameters_update)
        AnalyticsManager.trackScreen(tag)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tagAnalytics()
        init()
        initTitle()
        // Views are touched only when the activity exists and is not finishing and this screen still
        // has its view, so a result that arrives after leaving the screen is dropped.
        GooglePlaystoreService(context!!, object : GooglePlaystoreService.Listener() {
            override fun onSuccess(updateAvailable: Boolean) {
                if (activity != null) {
                    if (!activity!!.isFinishing) {
                        if (updateAvailable) {
                            // With an update, the button shows and the no-update text hides;
                            // without one, the reverse happens, so exactly one of the two is
                            // visible after a result.
                            view?.findViewById<AppCompatButton>(R.id.btUpdate)?.visibility = View.VISIBLE
                            view?.findViewById<TextView>(R.id.tvNoUpdate)?.visibility = View.GONE
                        } else {
                            view?.findViewById<AppCompatButton>(R.id.btUpdate)?.visibility = View.GONE
                            view?.findViewById<TextView>(R.id.tvNoUpdate)?.visibility = View.VISIBLE

                        }
                    }
                }
            }
        }).execute()
    }

    fun init() {
        // The version label is set from this fixed text rather than read at run time.
        requireView().findViewById<TextView>(R.id.tvAppVersion).text = "2.5.11"

        requireView().findViewById<AppCompatButton>(R.id.btUpdate).setOnClickListener {
            // Tapping the button only asks for confirmation; the store is opened from the dialog's
            // positive button.
            AlertDialog.Builder(context!!)
                .setTitle(R.string.update_available_title)
                .setMessage(R.string.update_available_message)

                .setPositiveButton(R.string.update_available_positive) { dialog, id ->
                    val updateIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.draratra.mytao")
                    )
                    // The market: URI opens the store page for package com.draratra.mytao. The negative
                    // button only dismisses the dialog.
                    context!!.startActivity(updateIntent)
                }
                .setNegativeButton(R.string.update_available_negative) { dialog, id ->
                }
                .show()
        }
    }

    companion object {

        fun newInstance(): UpdateFragment = UpdateFragment()
    }
}

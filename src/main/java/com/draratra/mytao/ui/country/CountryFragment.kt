/*
 * Drives the screen where the user picks a country and a language before entering the app. The two
 * rows open the selection screens through NavigationManager. The validate button either reports a
 * missing choice in a dialog, or initialises the API, records that the tutorial was seen, and
 * moves on to the main activity. The labels are redrawn from AppPrefs on resume and whenever
 * either selection screen's subject emits. Those subscriptions last until onDestroy.
 */
package com.draratra.mytao.ui.country

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment

import com.draratra.mytao.R
import com.draratra.mytao.TaoApp
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.utils.AppLog
import com.draratra.mytao.utils.NavigationManager

import io.reactivex.disposables.Disposable

class CountryFragment : Fragment() {

    /**
     * These are kept so that onDestroy can dispose both subscriptions to the selection subjects.
     */
    var subscriptionLanguages: Disposable? = null
    var subscriptionCountries: Disposable? = null

    companion object {

        fun newInstance(): CountryFragment {
            return CountryFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.country_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    /**
     * init relies on requireView, so it is called from onViewCreated, once the layout exists.
     */
    private fun init() {
        requireView().findViewById<RelativeLayout>(R.id.countryFragmentSelectCountryView).setOnClickListener {
            activity?.let {
                NavigationManager.showSelectCountry(it)
            }
        }

        requireView().findViewById<RelativeLayout>(R.id.countryFragmentSelectLanguageView).setOnClickListener {
            activity?.let {
                NavigationManager.showSelectLanguage(it)
            }
        }

        requireView().findViewById<AppCompatButton>(R.id.countryFragmentValidate).setOnClickListener {
            // If either choice is missing, a dialog with a single close button appears, and
            // nothing is stored or opened.
            if (AppPrefs.currentCountryIsNull() || AppPrefs.currentLangIsNull()) {
                val dialog: AlertDialog = AlertDialog.Builder(activity!!).create()
                dialog.setMessage(getString(R.string.error_no_language_message))
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.close)) { di: DialogInterface, _: Int -> di.dismiss() }
                dialog.show()
            }
            else {
                (activity?.application as TaoApp).initApi()
                // The API is initialised with the chosen values before the flag is set and the
                // main activity opens. Finishing removes this screen, so pressing back does not
                // return to it.
                AppPrefs.setFlagHasSeenTutorial()
                NavigationManager.goToMainActivity(activity!!)
                activity!!.finish()
            }
        }

        // Each emission from either selection screen's subject redraws the labels from AppPrefs.
        subscriptionLanguages = SelectLanguageFragment.subject.subscribe {
            syncData()
        }
        subscriptionCountries = SelectCountryFragment.subject.subscribe {
            syncData()
        }
    }

    override fun onResume() {
        super.onResume()
        // The labels are also redrawn on resume, which picks up choices made while another screen
        // was in front.
        syncData()

        AppLog.error("onResumeCountryFragment")
    }

    override fun onDestroy() {
        super.onDestroy()
        subscriptionLanguages?.dispose()
        subscriptionCountries?.dispose()
    }

    private fun syncData() {
        val selectedLanguageView = requireView().findViewById<TextView>(R.id.countryFragmentSelectedLanguage)
        // An unset language shows an empty label, while the country label takes
        // currentCountry?.name directly.
        selectedLanguageView.text = if (AppPrefs.currentLangIsNull()) {
            ""
        } else {
            AppPrefs.currentLang?.name
        }
        requireView().findViewById<TextView>(R.id.countryFragmentSelectedCountry).text = AppPrefs.currentCountry?.name
        requireView().findViewById<TextView>(R.id.textView).setText(R.string.setting_select_country)
        requireView().findViewById<TextView>(R.id.textViewLanguage).setText(R.string.setting_select_language)
        requireView().findViewById<AppCompatButton>(R.id.countryFragmentValidate).setText(R.string.validate_string)
    }
}

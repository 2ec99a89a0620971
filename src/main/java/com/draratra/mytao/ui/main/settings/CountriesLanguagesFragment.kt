/*
 * Settings screen where the user picks a country and a language, then confirms the change. When
 * the view is created it snapshots the current country and language from AppPrefs, wires both rows
 * to the selection screens and subscribes to their subjects so that syncData refreshes the labels
 * after each pick. Confirming reloads the country list for the chosen language into the local
 * database, applies the locale, may renew the OAuth token, then finishes the activity and
 * relaunches the main screen. If the fragment is destroyed without confirming, onDestroy writes
 * the snapshot back, so leaving the screen undoes the pick.
 */
package com.draratra.mytao.ui.main.settings

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton

import com.draratra.mytao.R
import com.draratra.mytao.TaoApp
import com.draratra.mytao.data.api.country.CountryManager
import com.draratra.mytao.data.api.country.model.CountryModel
import com.draratra.mytao.data.api.country.model.LanguageModel
import com.draratra.mytao.data.api.oauth.OAuthManager
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.country.SelectCountryFragment
import com.draratra.mytao.ui.country.SelectLanguageFragment
import com.draratra.mytao.ui.main.MainActivity
import com.draratra.mytao.ui.main.MainActivityBaseFragment
import com.draratra.mytao.utils.AppUtils
import com.draratra.mytao.utils.NavigationManager
import com.draratra.mytao.utils.analytics.AnalyticsManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class CountriesLanguagesFragment : MainActivityBaseFragment() {

    /**
     * Snapshot taken in init. While these are non-null the choice is unconfirmed, and onDestroy
     * restores them; the confirm path sets both to null so the new choice is kept.
     */
    var oldCountry: CountryModel? = null
    var oldLanguage: LanguageModel? = null

    /**
     * Subscriptions to the selection screens' subjects, disposed in onDestroy.
     */
    var subscriptionLanguages: Disposable? = null
    var subscriptionCountries: Disposable? = null

    companion object {
        fun newInstance(): CountriesLanguagesFragment {
            return CountriesLanguagesFragment()
        }
    }

    override fun getLayout(): Int {
        return R.layout.setting_countries_languages_fragment
    }

    override fun initTitle() {
        redToolbar()
        setTitle(R.string.others_string)
    }

    override fun tagAnalytics() {
        AnalyticsManager.trackScreen(getString(R.string.screen_parameters_country))
    }

    /**
     * Order matters: init calls requireView, so it can only run once the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.initTitle()
        this.tagAnalytics()
        this.init()
    }

    fun init() {
        Log.d("Tao-Language", "init")
        // Records the values AppPrefs holds before the user picks anything on this screen.
        this.oldCountry = AppPrefs.currentCountry
        this.oldLanguage = AppPrefs.currentLang
        requireView().findViewById<RelativeLayout>(R.id.countryFragmentSelectCountryView).setOnClickListener { activity?.let { NavigationManager.showSelectCountry(it) } }
        requireView().findViewById<RelativeLayout>(R.id.countryFragmentSelectLanguageView).setOnClickListener { activity?.let { NavigationManager.showSelectLanguage(it) } }
        requireView().findViewById<AppCompatButton>(R.id.acbCountryLanguageValidate).setOnClickListener {
            val alert = AlertDialog.Builder(activity!!).create()
            // Both a language and a country must be set; otherwise only an error dialog with a
            // close button is shown.
            if (!AppPrefs.currentLangIsNull() && !AppPrefs.currentCountryIsNull()) {
                alert.setTitle(getString(R.string.warning))
                alert.setMessage(getString(R.string.warning_language_text))
                // Positive button: commits the choice and restarts the main screen.
                alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.validate)) { _: DialogInterface, i: Int ->
                    CountryManager.getCountries(AppPrefs.currentLang?.code)
                            .observeOn(Schedulers.newThread())
                            .subscribe({ countries ->
                                val selectedCountry = AppPrefs.currentCountry
                                // Runs on a new thread for the country list fetched with the new
                                // language code. The table is emptied, then refilled. The
                                // subscription is not kept, so the relaunch below starts without
                                // waiting for it.
                                TaoApp.database?.countryDao()?.deleteAll()
                                countries.forEach {
                                    // A country without a name falls back to its ISO code. For
                                    // example, an entry with a null name and isoCode "FR" is
                                    // stored with the name "FR".
                                    if (it.name == null) {
                                        it.name = it.isoCode
                                    }
                                    // Saves the selected country again from the fresh list, so its
                                    // stored data comes from the list fetched for the new
                                    // language.
                                    if (selectedCountry?.isoCode == it.isoCode) {
                                        AppPrefs.saveCountry(it)
                                    }
                                    TaoApp.database?.countryDao()?.insertCountry(it)
                                }
                            }, {
                                // Errors are only logged, and the confirm flow continues
                                // regardless.
                                Log.e("Tao-Countries", it.message.toString())
                                it.printStackTrace()
                            })
                    // Clears the snapshot so onDestroy does not roll back the confirmed choice.
                    oldCountry = null
                    oldLanguage = null
                    if (activity != null) {
                        // ON CHANGE LE LOCALE
                        val baseContext = mainActivity()!!.baseContext
                        // Applies the new language to the activity's base context, which is also
                        // used to start the relaunched main screen.
                        AppUtils.updateLocale(baseContext, AppPrefs.currentLang?.code)
                        // Token renewal is attempted only when there is a user or an OAuth access
                        // token; otherwise the app relaunches directly.
                        if(AppPrefs.userV2 != null || AppPrefs.getOAuthLoggedInAuthToken?.access_token != null) {
                            // Every branch below ends in the same finish, refresh and relaunch
                            // sequence, on success and on failure alike.
                            showProgress()
                            AppPrefs.getOAuthLoggedInAuthToken?.let {
                                OAuthManager.run {
                                    // A non-empty refresh token selects the refresh call.
                                    // Otherwise the stored access token is sent with the
                                    // client-credentials call.
                                    if(it.refresh_token?.isNotEmpty() == true){
                                        postOAuthLoggedInRefresh(it.refresh_token)
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe({
                                                    Log.d(CountriesLanguagesFragment.javaClass.name, "REFRESH OTK")
                                                    // The new token is saved before finishing, so the
                                                    // relaunched activity reads it from AppPrefs.
                                                    AppPrefs.saveOAuthLoggedInAuthToken(it)
                                                    mainActivity()?.finish()
                                                    MainActivity.refreshNavigation()
                                                    NavigationManager.goToMainActivity(context = baseContext)
                                                }) {
                                                    // On failure the stored token is left unchanged and
                                                    // the relaunch still happens.
                                                    mainActivity()?.finish()
                                                    MainActivity.refreshNavigation()
                                                    NavigationManager.goToMainActivity(context = baseContext)
                                                }
                                    }
                                    else {
                                        postOAuthLoggedInClientCredentials(it.access_token)
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe({
                                                    Log.d(CountriesLanguagesFragment.javaClass.name, "ACCESSTOKEN OTK")
                                                    AppPrefs.saveOAuthLoggedInAuthToken(it)
                                                    mainActivity()?.finish()
                                                    MainActivity.refreshNavigation()
                                                    NavigationManager.goToMainActivity(context = baseContext)
                                                }) {
                                                    mainActivity()?.finish()
                                                    MainActivity.refreshNavigation()
                                                    NavigationManager.goToMainActivity(context = baseContext)
                                                }
                                    }
                                }
                            }?: run {
                                // Reached when userV2 is set but no OAuth token is stored.
                                mainActivity()?.finish()
                                MainActivity.refreshNavigation()
                                NavigationManager.goToMainActivity(context = baseContext)
                            }
                        }
                        else{
                            mainActivity()?.finish()
                            MainActivity.refreshNavigation()
                            NavigationManager.goToMainActivity(context = baseContext)
                        }
                    }
                }
                // Cancel only closes the dialog; the snapshot stays set, so leaving the screen
                // still restores it.
                alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel)) { _, _ -> alert.dismiss() }
                alert.show()
            } else {
                alert.setMessage(getString(R.string.error_no_language_message))
                alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.close)) { dialog, _ -> dialog.dismiss() }
                alert.show()
            }
        }
        // Each emission from a selection screen refreshes the displayed values.
        this.subscriptionLanguages = SelectLanguageFragment.subject.subscribe {
            this.syncData()
        }
        this.subscriptionCountries = SelectCountryFragment.subject.subscribe {
            this.syncData()
        }
    }

    /**
     * Also refreshes on resume, so values changed while the fragment was not visible are shown.
     */
    override fun onResume() {
        super.onResume()
        syncData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs only if the choice was not confirmed. It writes back the snapshot country and
        // language.
        this.oldCountry?.let { AppPrefs.saveCountry(countryModel = it) }
        this.oldLanguage?.let { lang ->
            AppPrefs.saveLang(langModel = lang)
            // Reapplies the restored language code to the locale and reinitialises the API through
            // TaoApp.
            AppUtils.updateLocale(context!!, lang.code)
            (activity?.application as TaoApp).initApi()
        }
        // Stops the subject callbacks so they no longer call syncData after destruction.
        this.subscriptionLanguages?.dispose()
        this.subscriptionCountries?.dispose()
    }

    /**
     * Reads the current selection from AppPrefs and writes it into the labels. The label and
     * button texts are also set from resources on every call.
     */
    private fun syncData() {
        Log.d("Tao-Language", "syncData")
        // With no language stored, the label is cleared rather than left showing an earlier value.
        if (AppPrefs.currentLangIsNull()) {
            requireView().findViewById<TextView>(R.id.tvSettingsLanguage).text = ""
        } else {
            requireView().findViewById<TextView>(R.id.tvSettingsLanguage).text = AppPrefs.currentLang?.name
        }
        requireView().findViewById<TextView>(R.id.tvSettingsCountry).text = AppPrefs.currentCountry?.name
        requireView().findViewById<TextView>(R.id.tvCountriesLabel).text = getString(R.string.setting_select_country)
        requireView().findViewById<TextView>(R.id.tvLanguagesLabel).text = getString(R.string.setting_select_language)
        requireView().findViewById<AppCompatButton>(R.id.acbCountryLanguageValidate).text = getString(R.string.validate_string)
    }
}

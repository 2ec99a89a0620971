/*
 * Stateless Android helpers: dp/px conversion from the system display density, network and
 * telephony checks, phone calls, showing and hiding the soft keyboard, and switching the app's
 * country and language. The switch in updateTaoContext runs as a chain: the country comes from the
 * local database, then the languages come from CountryManager. Inside that subscription's success
 * callback, both choices are saved to AppPrefs, the API is reset and the menu is re-initialised.
 * Then updateLocale applies the language to the process default locale and the resources, and a
 * TaoContextChangedEvent is posted last.
 */
package com.draratra.mytao.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.FragmentManager
import com.draratra.mytao.TaoApp
import com.draratra.mytao.data.api.country.CountryManager
import com.draratra.mytao.data.api.menu.MenuManager
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.utils.events.TaoContextChangedEvent
import org.greenrobot.eventbus.EventBus
import java.util.Locale
import android.content.res.Resources

object AppUtils {

    /**
     * Multiplies by the system density and truncates, so at density 2.75, 10dp gives 27.5, which
     * becomes 27px.
     */
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

    /**
     * Truncates as well, so a round trip can lose a unit: 27px / 2.75 = 9.8, which becomes 9dp.
     */
    fun pxToDp(px: Int): Int = (px / Resources.getSystem().displayMetrics.density).toInt()

    fun updateTaoContext(context: Context, countryCode: String, languageCode: String) {
        // The !! throws a NullPointerException if TaoApp.database is null, before any lookup or
        // save happens.
        val countries = TaoApp.database?.countryDao()!!.getAll()
        // fall back to the device country when the requested one is unknown
        val countryInfo = countries.filter { c -> c.isoCode.equals(countryCode, true) }.firstOrNull()
            ?: countries.filter { c -> c.isoCode.equals(Locale.getDefault().country, true) }.firstOrNull()

        AppLog.error("new country ${countryInfo?.name}")

        // If neither the requested nor the device country matched, a null ISO code is passed on. A
        // failure goes to the second lambda, and nothing is saved.
        CountryManager.getLanguages(countryInfo?.isoCode)
            .subscribe({ languages ->
                // fall back to the device language when the requested one is unknown
                val selectedLang = languages.filter { language -> language.code.equals(languageCode, true) }.firstOrNull()
                    ?: languages.filter { language -> language.code.equals(Locale.getDefault().language, true) }.firstOrNull()

                AppLog.error("new lang ${selectedLang?.name}")

                // Either value may be null when no match was found. Both are written before the
                // API reset, the menu init and the event.
                AppPrefs.saveCountry(countryInfo)
                AppPrefs.saveLang(selectedLang)

                (context.applicationContext as TaoApp).run {
                    // reset the api and init the menu
                    initApi()
                    MenuManager.INSTANCE.init()
                    // updateLocale calls MenuManager init again, so the menu is initialised twice
                    // on this path.
                    updateLocale(context, selectedLang?.code)
                    // This is posted only after the prefs, the API and the locale have all been
                    // updated.
                    EventBus.getDefault().post(TaoContextChangedEvent(true))
                }
            }, { e ->
                AppLog.error(e.message)
            })
    }

    fun updateLocale(context: Context, language: String?) {
        AppLog.error(language)
        // A code like "fr_BE" gives language "fr" and country "BE"; a code without '_' gives a
        // language-only locale, and a null code keeps the current default locale.
        val split = language?.split('_')
        val locale: Locale = if (split != null && split.size > 1) {
            Locale(split[0], split[1])
        } else {
            language?.let { Locale(it) } ?: Locale.getDefault()
        }
        // This changes the default locale for the whole process, not only for this context.
        Locale.setDefault(locale)
        val res = context.resources
        val config = res.configuration
        config.setLocale(locale)
        context.createConfigurationContext(config)
        // This updates the given context's Resources in place, which is what applies the new
        // locale to its string lookups.
        res.updateConfiguration(config, res.displayMetrics)
        MenuManager.INSTANCE.init()
    }

    fun getCurrentCountry(context: Context): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The result may be empty when the locale has no country, for example after
            // updateLocale with a code that has no '_'.
            context.resources.configuration.locales[0].country
        } else {
            context.resources.configuration.locale.country
        }
    }

    fun getCurrentCurrency(context: Context): String {
        // Always returns the euro sign, whatever the context.
        return "€"
    }

    fun isBackStackEnable(supportFragmentManager: FragmentManager): Boolean {
        // A back stack with one entry gives false; only two or more entries give true.
        return supportFragmentManager.backStackEntryCount > 1
    }

    fun isConnectInternet(context: Context): Boolean {
        // quick connection isConnectInternet
        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val networkInfo = connMgr.activeNetworkInfo
        if (networkInfo != null) {
            // True only when there is an active network and it reports both connected and
            // available.
            if (networkInfo.isConnected && networkInfo.isAvailable) return true
            else return false
        }
        return false
    }

    fun stripAlpha(color: Int): Int {
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        // Rebuilds the colour fully opaque, so 0x80FF0000 becomes 0xFFFF0000.
        return Color.rgb(r, g, b)
    }

    fun isMobileAvailable(context: Context): Boolean {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Any phone radio type other than none counts as available.
        return tm.phoneType != TelephonyManager.PHONE_TYPE_NONE
    }

    /**
     * Call phone number
     *
     * @param phoneNumber the phone number which to should call
     */
    fun callPhoneNumber(context: Context, phoneNumber: String) {
        // On devices without telephony, this returns silently and nothing is dialled. ACTION_CALL
        // dials directly and needs the CALL_PHONE permission, or startActivity throws a
        // SecurityException.
        if (isMobileAvailable(context)) {
            // Only surrounding whitespace is trimmed; inner spaces stay in the number.
            val callUri = String.format("tel:%s", phoneNumber.trim())
            val callIntent = Intent(Intent.ACTION_CALL)
            callIntent.data = Uri.parse(callUri)
            context.startActivity(callIntent)
        }
    }

    /**
     * Hide keyboard with context and an editText
     *
     * @param context     the current context
     * @param windowToken get EditText windowToken
     */
    fun hideKeyboard(context: Context, windowToken: IBinder) {
        val imm = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(windowToken, 0)
    }


    /**
     * Hide keyboard of the activity's focused view
     *
     * @param activity the current activity
     */
    fun hideKeyboard(activity: Activity) {
        try {
            val inputMethodManager =
                activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager
            // With no focused view, the !! throws, the catch logs it, and nothing is hidden. With
            // a null manager, the hide is skipped but the focus is still cleared.
            inputMethodManager?.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)
            activity.currentFocus!!.clearFocus()
        } catch (e: Exception) {
            Log.e("AppUtils", e.message.toString())
        }

    }

    fun showKeyboard(context: Context) {
        val imm = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // This is a toggle, so calling it while the keyboard is shown hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }


    /**
     * Walks the view tree depth-first. Each non-EditText view, including the ViewGroups
     * themselves, and each disabled EditText gets a listener that hides the keyboard. The listener
     * returns false, so the touch still reaches the view's normal handling. Any OnTouchListener
     * already set on those views is replaced, and views added after this call are not covered.
     */
    fun initKeyboardUI(activity: Activity, view: View) {
        //Set up touch listener for non-text box views to hide keyboard.
        if (view !is EditText) {
            view.setOnTouchListener { v, event ->
                hideKeyboard(activity)
                false
            }
        } else {
            if (!view.isEnabled) {
                view.setOnTouchListener { v, event ->
                    hideKeyboard(activity)
                    false
                }
            }
        }

        //If a layout container, iterate over children and seed recursion.
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val innerView = view.getChildAt(i)
                initKeyboardUI(activity, innerView)
            }
        }
    }
}

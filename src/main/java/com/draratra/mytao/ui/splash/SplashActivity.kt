/*
 * Plays the bundled intro video, then runs a startup chain: countries, then languages, then user
 * info, then leaves for the main screen or the first-time flow. Each step calls the next one on
 * success and on failure alike, so a network error only skips that step's data and never stalls
 * startup. The companion object keeps the live activity in instance so that showDelestage and
 * hideDelestage, called from outside, can show or dismiss the DelestageFragment overlay and start
 * or stop a periodic web service check. When remote config sets blockStartupApp, the overlay
 * replaces the chain, and onResume or hideDelestage restart it at retrieveCountries once the
 * overlay can go.
 */
package com.draratra.mytao.ui.splash

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.draratra.mytao.R
import com.draratra.mytao.TaoApp
import com.draratra.mytao.data.api.country.CountryManager
import com.draratra.mytao.data.api.menu.MenuManager
import com.draratra.mytao.data.api.remoteconfig.TaoRemoteConfigManager
import com.draratra.mytao.data.api.user.UserManager
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.delestage.DelestageFragment
import com.draratra.mytao.utils.AppLog
import com.draratra.mytao.utils.NavigationManager
import com.draratra.mytao.utils.locale.LocaleWrapper
import com.draratra.mytao.utils.notification.NotificationCenterHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.splash_activity.*
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class SplashActivity : AppCompatActivity() {

    companion object{

        /**
         * Shared by showDelestage, hideDelestage and onDestroy; a non-null value means a check is
         * already scheduled, which is how showDelestage avoids starting a second timer.
         */
        private var delestageTimer:Timer? =null
        /**
         * Set in onCreate and cleared in onDestroy, so the companion helpers do nothing while no
         * splash activity is alive.
         */
        var instance : SplashActivity? = null
            private set

        fun getContext(): Context? {
            return instance
        }

        /**
         * Shows the overlay at most once, found by its class-name tag, and schedules
         * testCountriesForDelestage every 10000 ms after a first 10000 ms delay. The timer's
         * handlers only log; taking the overlay down is left to hideDelestage.
         */
        fun showDelestage(){
            instance?.let { activity ->
                if(activity.supportFragmentManager.findFragmentByTag(DelestageFragment::class.java.simpleName)==null) {
                    DelestageFragment.newInstance(true).show(activity.supportFragmentManager, DelestageFragment::class.java.simpleName)
                }
                // A repeated call while the timer exists only logs, so checks never run twice per
                // period.
                delestageTimer?.let {
                    AppLog.debug("DELESTAGE - Timer already exists")
                }?:run {

                    AppLog.debug("DELESTAGE - Create Timer")
                    // The second argument false makes this a non-daemon timer thread, so it keeps
                    // running until cancel is called here, in hideDelestage or in onDestroy.
                    delestageTimer  =   Timer("DELESTAGE_CHECK",false)
                    // periodically check whether the web service is reachable again
                    delestageTimer?.scheduleAtFixedRate(object: TimerTask(){
                        override fun run() {
                            AppLog.debug("DELESTAGE - Check WS...")
                            CountryManager.testCountriesForDelestage().observeOn(AndroidSchedulers.mainThread()).subscribe({
                                AppLog.debug("DELESTAGE - Timer")
                            },{
                                AppLog.error(it.localizedMessage)
                            })
                        }
                    },10000L,10000L)
                }


            }
        }

        /**
         * Cancels the timer first so no further checks fire, then moves to the UI thread because
         * fragment and view work must run there.
         */
        fun hideDelestage(){
            delestageTimer?.let {
                it.purge()
                it.cancel()
                delestageTimer = null
            }
            instance?.let { activity ->
                activity.runOnUiThread {
                    val fragment = activity.supportFragmentManager.findFragmentByTag(
                        DelestageFragment::class.java.simpleName
                    )
                    if (fragment != null) {
                        AppLog.debug("DELESTAGE --> hide")
                        // Dismissing a dialog fragment after its state was saved raises an
                        // exception, so in that case the overlay is left in place.
                        if (activity.isFinishing || fragment.isStateSaved) {
                            return@runOnUiThread
                        }

                            (fragment as DelestageFragment).dismiss()
                            // Restarts the startup chain that was held back while the overlay was
                            // shown.
                            activity.retrieveCountries()
                            // Makes the video view visible and puts it on top again, as onCreate
                            // does.
                            activity.findViewById<VideoView>(R.id.videoView).visibility = View.VISIBLE
                            activity.findViewById<VideoView>(R.id.videoView).setZOrderOnTop(true)
                        }
                    }
                }
            }

    }

    /**
     * Cancels the timer so its thread does not outlive the activity, and clears instance so the
     * companion helpers stop touching a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        delestageTimer?.let {
            it.purge()
            it.cancel()
            delestageTimer = null
        }
        instance = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_activity)

        instance  =  this
            // Menu setup waits for the remote config fetch and runs alongside the video; when
            // remoteConfigInstance is null, no menu init is triggered here.
            TaoRemoteConfigManager.remoteConfigInstance?.fetchAndActivate()?.addOnCompleteListener {
                MenuManager.INSTANCE.init()
            }
            videoView.setMediaController(null)
            // Builds an android.resource URI from the package name and the raw resource id of the
            // intro clip.
            videoView.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + R.raw.intro))
            // once the video has played, go on with loading the data
            videoView.setOnCompletionListener(MediaPlayer.OnCompletionListener {
                this.runOnUiThread {
                    // When startup is blocked, the overlay is shown with false and the chain does
                    // not start; otherwise any overlay still attached is removed and the chain
                    // starts.
                    if (TaoRemoteConfigManager.blockStartupApp){
                        SplashActivity.instance?.let { activity ->
                            if(activity.supportFragmentManager.findFragmentByTag(DelestageFragment::class.java.simpleName)==null) {
                                DelestageFragment.newInstance(false).show(activity.supportFragmentManager, DelestageFragment::class.java.simpleName)
                            }                        }

                    }else {

                        val fragment = supportFragmentManager.findFragmentByTag(DelestageFragment::class.java.simpleName)
                        if (fragment != null) {
                            AppLog.debug("DELESTAGE --> hide")
                            // isAdded guards against dismissing a fragment that is already
                            // detached.
                            if (!isFinishing && fragment.isAdded) {
                                (fragment as DelestageFragment).dismiss()
                            }

                    }
                    retrieveCountries()
                }
            }
            })
            videoView.setZOrderOnTop(true);
            videoView.start()

    }

    /**
     * Coming back to the activity with the overlay shown refreshes remote config; the chain
     * restarts only if the fragment's is503 is false and startup is no longer blocked.
     */
    override fun onResume() {
        super.onResume()
        val fragment = supportFragmentManager.findFragmentByTag(DelestageFragment::class.java.simpleName)
        if (fragment != null) {
            fragment as DelestageFragment
            TaoRemoteConfigManager.remoteConfigInstance?.fetchAndActivate()?.addOnCompleteListener {
                if(!fragment.is503 && !TaoRemoteConfigManager.blockStartupApp){
                    fragment?.dismiss()
                    retrieveCountries()
                }

            }
        }
    }

    /**
     * Picks the saved language code, or the device language when none is saved, and wraps the base
     * context in that locale before any resources load.
     */
    override fun attachBaseContext(newBase: Context?) {
        var locale: Locale
        var lang = if (AppPrefs.currentLang != null) {
            AppPrefs.currentLang?.code
        }
        else {
            Locale.getDefault().language

        }

        // A code with an underscore becomes language plus country, so "fr_FR" gives Locale("fr",
        // "FR") and "fr" gives Locale("fr"); parts after the second are ignored.
        val tags= lang?.split("_")
        locale = if (tags!=null && tags.size>1) {
            Locale(tags[0],tags[1])

        } else Locale(lang)

        // newBase is dereferenced with !!, so a null base context throws here.
        super.attachBaseContext(LocaleWrapper.wrap(newBase!!, locale))

    }

    /**
     * Replaces the stored country list wholesale for the current language code: deleteAll, then
     * each country inserted, with a missing name filled from its isoCode.
     */
    private fun retrieveCountries() {
        val isocode=Locale.getDefault().country
        val lang=Locale.getDefault().language
        val fullDisplay=Locale.getDefault().displayLanguage
        Log.e("isocode par déf",isocode+" "+lang+" "+fullDisplay)
        CountryManager.getCountries(AppPrefs.currentLang?.code).observeOn(AndroidSchedulers.mainThread()).subscribe({ countries ->
            runOnUiThread {

                // If TaoApp.database is null, the safe calls skip the local store while AppPrefs
                // is still updated.
                TaoApp.database?.countryDao()?.deleteAll()
                for(country in countries){
                    if(country.name==null) country.name = country.isoCode
                    TaoApp.database?.countryDao()?.insertCountry(country)
                }
                AppPrefs.updateCountry(countries)

                retrieveLanguages()
            }
        }, { throwable ->
            throwable.printStackTrace()
            runOnUiThread {
                // if we failed to retrieve countries, we still want to retrieve languages
                retrieveLanguages()
            }
        })
    }

    private fun retrieveLanguages() {
        // Runs after the country step, so it uses whatever currentCountry AppPrefs holds by then,
        // possibly null if no country was ever stored.
        CountryManager.getLanguages(AppPrefs.currentCountry?.isoCode).observeOn(AndroidSchedulers.mainThread()).subscribe({ languages ->
            AppLog.error("try email")
            // Same wholesale replace as for countries: the old language rows are removed before
            // the new ones are inserted.
            TaoApp.database?.languageDao()?.deleteAll()
            for(language in languages) {
                TaoApp.database?.languageDao()?.insertLanguage(language)
            }
            AppPrefs.updateLang(languages)
            getUserInfo()

        }, { throwable ->
            throwable.printStackTrace()
            runOnUiThread {
                getUserInfo()
            }
        })
    }
    private fun getUserInfo() {
        // Only an authenticated user triggers the request; every branch, including errors, ends in
        // next, so startup always moves on.
        if(AppPrefs.isUserAuth()) {
            UserManager.getUserInfo().observeOn(AndroidSchedulers.mainThread()).subscribe({ user ->
                if( user != null) {
                    AppLog.debug("User information retrieved for account")
                    AppPrefs.saveUserV2( user)
                    next()
                }else{
                    AppLog.error("Error while retrieving user information for account : incorrect data")
                    AppPrefs.saveUserV2(user)
                    next()
                }

            }, {
                AppLog.error("Error while retrieving user information for account : incorrect data")
                this@SplashActivity.runOnUiThread {
                    next()
                }
                AppLog.error("Error while retrieving user information for account : " + it.localizedMessage)
            })
        }else{
            this@SplashActivity.runOnUiThread {
                next()
            }
        }
    }

    /**
     * hasSeenTutorial picks the destination; notification cleanup and migration run only on the
     * main-screen path, before navigating.
     */
    private fun next() {
        // directly open the first real activity now.
        if (AppPrefs.hasSeenTutorial) {
            NotificationCenterHelper.clearExpiredNotification()
            NotificationCenterHelper.migrateNotificationCenterHistory()
            NavigationManager.goToMainActivity(this)
        }else {
            NavigationManager.goToFtu(this)
        }

        // close this activity so we can't go back to the splash anymore...
        finish()

    }

    }

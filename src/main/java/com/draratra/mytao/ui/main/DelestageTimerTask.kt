/*
 * On each timer run, logs a marker and requests the delestage country test from CountryManager.
 * The result or error is delivered on the Android main thread to DelestageCheckConsumer or
 * DelestageErrorConsumer.
 */
package com.draratra.mytao.ui.main

import com.draratra.mytao.data.api.country.CountryManager
import com.draratra.mytao.utils.AppLog

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.TimerTask

class DelestageTimerTask : TimerTask() {
    override fun run() {
        AppLog.debug("DELESTAGE - Check WS...")
        CountryManager.testCountriesForDelestage()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                DelestageCheckConsumer,
                DelestageErrorConsumer
            )
    }
}

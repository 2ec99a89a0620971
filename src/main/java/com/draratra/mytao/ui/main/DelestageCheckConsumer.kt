/*
 * Acts as the success handler for the periodic delestage check: it ignores the returned country
 * list and only logs a debug marker.
 */
package com.draratra.mytao.ui.main

import com.draratra.mytao.data.api.country.model.CountryModel
import com.draratra.mytao.utils.AppLog

import io.reactivex.functions.Consumer

object DelestageCheckConsumer : Consumer<List<CountryModel>> {
    override fun accept(countries: List<CountryModel>?) {
        AppLog.debug("DELESTAGE - Timer")
    }
}

/*
 * Describes one day's hours: opening and closing times, break times, and a closed flag.
 */
package com.draratra.mytao.data.api.store.model

/**
 * closed defaults to false when the constructor is called without it.
 */
class StoreOpeningHourItemModel(
    var closingTime: StoreTimeModel,
    var openingTime: StoreTimeModel,
    var weekDay: String? = null,
    var localisedWeekDay: String? = null,
    var closed: Boolean = false,
    var openingMicroData: String? = null,
    var openingMicroData2: String? = null,
    var breakStartingTime: StoreTimeModel,
    var breakEndingTime: StoreTimeModel,
)

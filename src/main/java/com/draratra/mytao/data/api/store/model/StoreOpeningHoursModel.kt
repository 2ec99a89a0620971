/*
 * Groups a store's regular weekday hours and its special-day hours as two lists of day entries.
 */
package com.draratra.mytao.data.api.store.model

class StoreOpeningHoursModel(
    var code: String? = null,
    var name: String? = null,
    var specialDayOpeningList: MutableList<StoreOpeningHourItemModel>,
    var weekDayOpeningList: MutableList<StoreOpeningHourItemModel>
)

/*
 * Gives a time of day as hour and minute, with optional display text.
 */
package com.draratra.mytao.data.api.store.model

class StoreTimeModel(
    var hour: Int,
    var minute: Int,
    var formattedHour: String? = null
)

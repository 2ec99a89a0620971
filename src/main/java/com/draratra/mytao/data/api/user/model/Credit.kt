/*
 * One credit entry; its amount and currency can be reassigned after construction.
 */
package com.draratra.mytao.data.api.user.model

data class Credit(
    var amount: Double,
    val creditNumber: String,
    var currency: String,
    val endDate: String
)

/*
 * A plain class, so equality is by identity, and amount is a whole-number Int.
 */
package com.draratra.mytao.data.api.user.model

class CreditModel (
    val amount: Int,
    val creditNumber: String,
    val currency: String,
    val enDate: String
)

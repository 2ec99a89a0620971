package com.draratra.mytao.data.api.user.model

/**
 * Gift card with its balance and Movement history; only currency can be reassigned, and data-class
 * equality compares every field.
 */
data class GiftCardResponse(
    val amount: Double,
    val amountRemain: Double,
    var currency: String,
    val dateOfPurchase: String,
    val endDate: String,
    val id: String,
    val movements: List<Movement>,
    val purchaseStoreName: String,
    val status: String
)

package com.draratra.mytao.data.api.user.model

/**
 * Has the same fields as GiftCardResponse, but as a plain class it gets no generated equals, copy
 * or toString.
 */
class GiftCardModel(
        val id: String,
        val amount: Double,
        val amountRemain: Double,
        val currency: String,
        val dateOfPurchase: String,
        val endDate: String,
        val status: String,
        val purchaseStoreName: String,
        val movements: List<Movement>
)

package com.draratra.mytao.data.api.user.model

/**
 * One gift card movement, whose amount can be reassigned after construction.
 */
data class Movement(
    var amount: Double,
    val code: String,
    val date: String,
    val storeName: String,
    val type: String
)

/*
 * Holds one entry of CardModel.advantages. Every field is nullable and defaults to null.
 */
package com.draratra.mytao.data.api.user.model

class CardAdvantageModel(
    var actionMarketingCode: String? = null,
    var code: String? = null,
    var startDateValid: String? = null,
    var endDateValid: String? = null,
    var maCode: String? = null,
    var value: Int? = null
)

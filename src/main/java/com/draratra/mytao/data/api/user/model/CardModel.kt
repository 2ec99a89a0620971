/*
 * Card details held in CardResponseModel.result. The Boolean, Int and Long fields must be passed,
 * while the strings and advantages may be null.
 */
package com.draratra.mytao.data.api.user.model

class CardModel(
    var expiryDate: String? = null,
    var renewalPeriod: Boolean,
    var firstname: String? = null,
    var civility: String? = null,
    var advantages: List<CardAdvantageModel>? = null,
    var cardDigitCode: String? = null,
    var validity: Boolean,
    var nbDaysBeforeTerm: Int,
    var lastname: String? = null,
    var points: Int,
    var lastUpdate: Long
)

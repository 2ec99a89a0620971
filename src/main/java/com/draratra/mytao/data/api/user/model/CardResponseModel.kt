/*
 * Result type of both fidelity card lookups, wrapping a nullable CardModel.
 */
package com.draratra.mytao.data.api.user.model

class CardResponseModel(
    var result: CardModel? = null,
    var resultCode: Int,
    var errorCode: String? = null,
    var errorMsg: String? = null
)

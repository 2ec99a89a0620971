/*
 * Result type of linkCardToAccount. resultCode has no default and must be supplied.
 */
package com.draratra.mytao.data.api.user.model

class CardLinkResponseModel(
    var result: CardLinkModel? = null,
    var resultCode: Int,
    var errorCode: String? = null,
    var errorMsg: String? = null
)

/*
 * Wraps one nullable card id, which is null when not given.
 */
package com.draratra.mytao.data.api.user.model

class CardLinkRequestModel(
    var cardId: String? = null
)

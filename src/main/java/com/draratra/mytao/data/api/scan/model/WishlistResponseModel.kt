/*
 * Reply wrapping an optional list of wishlist entries, a result code and error fields.
 */
package com.draratra.mytao.data.api.scan.model

class WishlistResponseModel(
        val result: List<WishlistModel>? = null,
        val resultCode: Int,
        val errorCode: Any,
        val errorMsg: Any)

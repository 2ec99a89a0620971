/*
 * Wishlist update reply whose result is a required integer, plus code and error fields.
 */
package com.draratra.mytao.data.api.scan.model

class WishlistUpdateResponseModel(
        val result: Int,
        val resultCode: Int,
        val errorCode: Any,
        val errorMsg: Any)

/*
 * Single wishlist entry identified by a non-null code string.
 */
package com.draratra.mytao.data.api.scan.model

class WishlistModel(
        val code: String
)

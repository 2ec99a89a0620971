/*
 * Four card states, declared in this order.
 */
package com.draratra.mytao.utils

enum class CardStatus {
    ACTIVE,
    CANCELLED,
    USED,
    EXPIRED
}

/*
 * Defines a two-value enum, WEB and MAG.
 */
package com.draratra.mytao.utils

enum class MovementType {
    WEB,
    MAG
}

/*
 * Four immutable Int resource ids for one menu entry's drawable, title and colours.
 */
package com.draratra.mytao.data.api.menu.model

class MenuModel (
    val drawableRes: Int,
    val titleRes: Int,
    val backgroundColorRes: Int,
    val titleColorRes: Int
)

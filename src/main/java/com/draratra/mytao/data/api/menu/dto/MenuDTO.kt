/*
 * Wraps a MenuModel with a Context through BaseDTO. Plain getters expose the model's four resource
 * ids without changing them.
 */
package com.draratra.mytao.data.api.menu.dto

import android.content.Context

import com.draratra.mytao.data.BaseDTO
import com.draratra.mytao.data.api.menu.model.MenuModel

class MenuDTO (context: Context, model: MenuModel) : BaseDTO<MenuModel>(context, model) {

    fun getDrawableRes() = model.drawableRes

    fun getTitleRes() = model.titleRes

    fun getTitleColorRes() = model.titleColorRes

    fun getBackgroundColorRes() = model.backgroundColorRes

}

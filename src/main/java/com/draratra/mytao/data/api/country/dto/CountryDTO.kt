/*
 * Wraps a CountryModel with a mutable checked flag and exposes the country name as its title.
 */
package com.draratra.mytao.data.api.country.dto

import android.content.Context

import com.draratra.mytao.data.BaseDTO
import com.draratra.mytao.data.api.country.model.CountryModel

class CountryDTO(context: Context, model: CountryModel, var checked: Boolean) :
    BaseDTO<CountryModel>(context, model) {
    fun getTitle() = model.name
}

/*
 * Wraps a LanguageModel with a mutable checked flag, exposing its name as the title and its
 * isocode as the code.
 */
package com.draratra.mytao.data.api.country.dto

import android.content.Context

import com.draratra.mytao.data.BaseDTO
import com.draratra.mytao.data.api.country.model.LanguageModel

class LanguageDTO(context: Context, model: LanguageModel, var checked: Boolean) :
    BaseDTO<LanguageModel>(context, model) {
    fun getTitle() = model.name
    fun getCode() = model.code
}

/*
 * Wraps a CategoryModel for display: a missing title, name or code becomes a fallback string, and
 * the model's possible values are wrapped into FacetValueDTOs on first read and cached.
 */
package com.draratra.mytao.data.api.catalog.dto

import android.content.Context
import com.draratra.mytao.data.BaseDTO
import com.draratra.mytao.data.api.catalog.model.CategoryModel

class CategoryDTO : BaseDTO<CategoryModel> {

    constructor(context: Context, model: CategoryModel) : super(context, model) {}

    private val possibleValueDTOs = arrayListOf<FacetValueDTO>()

    val title: String
        get() {
            // Prefers the title, then the name, and yields an empty string when both are null or
            // empty.
            return if(model.title.isNullOrEmpty()) if(model.name.isNullOrEmpty()) "" else model.name
            else model.title
        }

    val code: String
        get() {
            return if(model.code.isNullOrEmpty()) "" else model.code
        }

    val possibleValues: ArrayList<FacetValueDTO>
        get()= if (possibleValueDTOs.size == 0 && model.possibleValues != null) {
            model.possibleValues!!.forEach {
                possibleValueDTOs.add(FacetValueDTO(context, it))
            }
            possibleValueDTOs
        } else possibleValueDTOs
}

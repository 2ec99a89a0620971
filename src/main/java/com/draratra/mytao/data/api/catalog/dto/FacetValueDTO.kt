/*
 * Wraps a FacetValueModel for display. The title and code fall back between model fields, while
 * the count and URL parameters pass straight through. Nested possible values are wrapped into
 * FacetValueDTOs once and cached, so a facet tree is built lazily, one level per read.
 */
package com.draratra.mytao.data.api.catalog.dto

import android.content.Context
import com.draratra.mytao.data.BaseDTO
import com.draratra.mytao.data.api.catalog.model.FacetValueModel

class FacetValueDTO : BaseDTO<FacetValueModel> {

    constructor(context: Context, model: FacetValueModel) : super(context, model) {}

    private val possibleValueDTOs = arrayListOf<FacetValueDTO>()

    val title: String
        get() {
            // A non-empty name wins; otherwise the title is turned into a string, or an empty
            // string is used when it is null.
            return if(model.name.isNullOrEmpty()) if(model.title == null) "" else model.title.toString() else model.name
        }

    val code: String
        get() {
            // A null or empty code falls back to the model's raw value.
            return if(model.code.isNullOrEmpty()) model.value else model.code
        }

    val total: Int
        get() {
            return model.count
        }

    val urlParams: String
        get() {
            return model.getUrlParams()
        }

    val possibleValues: ArrayList<FacetValueDTO>
        get()= if (possibleValueDTOs.size == 0 && model.possibleValues != null) {
            model.possibleValues!!.forEach {
                possibleValueDTOs.add(FacetValueDTO(context, it))
            }
            possibleValueDTOs
        } else possibleValueDTOs
}

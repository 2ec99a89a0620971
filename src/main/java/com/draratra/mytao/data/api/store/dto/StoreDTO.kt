/*
 * Exposes a StoreModel's fields as display strings, reading the wrapped model on every access.
 * Most getters force non-null with !!, so a missing name, street name, town, id or url throws when
 * it is read. Phone turns null into an empty string, and the two travel times stay nullable.
 */
package com.draratra.mytao.data.api.store.dto

import android.content.Context

import com.draratra.mytao.data.BaseDTO
import com.draratra.mytao.data.api.store.model.StoreModel

class StoreDTO(context: Context, model: StoreModel) : BaseDTO<StoreModel>(context, model) {

    val name: String
        get() = model.name!!

    val address: String
        get() = model.address.streetName!!

    val cityAndPostalCode: String
        get() {
            // With a postal code of "75001" and a town of "Paris", this yields "75001 Paris"; with
            // no postal code, it yields only "Paris".
            return when (model.address.postalCode == null) {
                true -> model.address.town!!
                false -> model.address.postalCode!! + " " + model.address.town!!
            }
        }

    val phone: String
        get() = when (model.address.phone) {
            null -> ""
            else -> model.address.phone!!
        }

    val carTime: String?
        get() = model.carTime

    val walkTime: String?
        get() = model.walkTime

    val id: String
        get() = model.id!!

    val url: String
        get() = model.url!!
}

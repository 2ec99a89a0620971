/*
 * A Parcelable name/value pair. The no-argument constructor starts both fields as empty strings.
 * CREATOR rebuilds instances by reading the name and then the value, the order writeToParcel
 * writes them.
 */
package com.draratra.mytao.data.api.catalog.model

import android.os.Parcel
import android.os.Parcelable

class RelativeCategoryModel : Parcelable{

    var name: String
    var value: String

    constructor() : super() {
        this.name = ""
        this.value = ""
    }

    constructor(name: String, value: String) {
        this.name = name
        this.value = value
    }

    /**
     * Reads must mirror the order in writeToParcel; a null string read from the parcel makes !!
     * throw.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(value)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RelativeCategoryModel> {
        override fun createFromParcel(parcel: Parcel): RelativeCategoryModel {
            return RelativeCategoryModel(parcel)
        }

        override fun newArray(size: Int): Array<RelativeCategoryModel?> {
            return arrayOfNulls(size)
        }
    }
}

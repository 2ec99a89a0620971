/*
 * Holds a catalog entry's name, url, value and rank as strings and makes the entry Parcelable. The
 * parcel constructor reads the four strings in the order writeToParcel writes them: name, url,
 * value, rank.
 */
package com.draratra.mytao.data.api.catalog.model

import android.os.Parcel
import android.os.Parcelable

class CatalogModel : Parcelable {
    var name = ""
    /**
     * Get Url
     * @return String
     */
    var url = ""
    var value = ""
    /**
     * Get Rank
     * @return String

     */
    var rank = ""

    constructor() : super() {
        this.name = ""
        this.value = ""
        this.url = ""
        this.rank = ""
    }

    constructor(name: String, url: String, value: String, rank: String) : super() {
        this.name = name
        this.value = value
        this.url = url
        this.rank = rank
    }

    /**
     * The positional arguments map to name, url, value and rank, matching the write order.
     * Reordering either side would swap fields after unparceling. A null string read from the
     * parcel makes !! throw.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(url)
        parcel.writeString(value)
        parcel.writeString(rank)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CatalogModel> {
        override fun createFromParcel(parcel: Parcel): CatalogModel {
            return CatalogModel(parcel)
        }

        override fun newArray(size: Int): Array<CatalogModel?> {
            return arrayOfNulls(size)
        }
    }
}

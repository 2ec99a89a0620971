/*
 * Carries a notification's title and body and makes them Parcelable by writing and reading the two
 * strings in the same order.
 */
package com.draratra.mytao.data.notification

import android.os.Parcel
import android.os.Parcelable

data class Alert(val title : String?,
            val body : String?) : Parcelable {

    /**
     * Reads title and then body, matching writeToParcel; either value may come back null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(body)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Alert> {
        override fun createFromParcel(parcel: Parcel): Alert {
            return Alert(parcel)
        }

        override fun newArray(size: Int): Array<Alert?> {
            return arrayOfNulls(size)
        }
    }

}

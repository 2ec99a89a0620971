package com.draratra.mytao.data.notification

import android.os.Parcel
import android.os.Parcelable

/**
 * A button of a push: action 0 means no action; value is the link it opens.
 */
data class Btn(val action: Int, val value: String?) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(action)
        parcel.writeString(value)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Btn> {
        override fun createFromParcel(parcel: Parcel): Btn {
            return Btn(parcel)
        }

        override fun newArray(size: Int): Array<Btn?> {
            return arrayOfNulls(size)
        }
    }
}

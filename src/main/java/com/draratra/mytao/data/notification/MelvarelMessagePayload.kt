/*
 * Models one message payload with ids, an expiration time, a numeric type, title, body and an
 * optional button list, and makes it Parcelable. The Parcel constructor and writeToParcel must
 * handle the eight fields in the same order, because a field reordered or added on only one side
 * shifts every later read.
 */
package com.draratra.mytao.data.notification

import android.os.Parcel
import android.os.Parcelable

data class MelvarelMessagePayload(
                                   val externalId : String?,
                                   val messageId : String?,
                                   val expiration : Long,
                                   val id : String?,
                                   val type: Int,
                                   val title : String?,
                                   val body : String?,
                                   val btn: List<Btn>?) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readLong(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.createTypedArrayList(Btn)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(externalId)
        parcel.writeString(messageId)
        // Expiration is a non-null Long, so it travels as a raw long with no null marker.
        parcel.writeLong(expiration)
        parcel.writeString(id)
        parcel.writeInt(type)
        parcel.writeString(title)
        parcel.writeString(body)
        parcel.writeTypedList(btn)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MelvarelMessagePayload> {
        override fun createFromParcel(parcel: Parcel): MelvarelMessagePayload {
            return MelvarelMessagePayload(parcel)
        }

        override fun newArray(size: Int): Array<MelvarelMessagePayload?> {
            return arrayOfNulls(size)
        }
    }

}

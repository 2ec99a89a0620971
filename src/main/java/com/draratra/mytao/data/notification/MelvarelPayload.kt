/*
 * Bundles a message payload and a notification payload into one Parcelable. writeToParcel writes
 * sm and then aps, and CREATOR rebuilds the object through the Parcel constructor, which reads
 * them back in that order.
 */
package com.draratra.mytao.data.notification

import android.os.Parcel
import android.os.Parcelable

data class MelvarelPayload(val sm: MelvarelMessagePayload, val aps: MelvarelNotificationPayload) : Parcelable {
    /**
     * Both properties are non-null. If either entry reads back as null, the !! throws here rather
     * than building a half-filled payload.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(MelvarelMessagePayload::class.java.classLoader)!!,
        parcel.readParcelable(MelvarelNotificationPayload::class.java.classLoader)!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(sm, flags)
        parcel.writeParcelable(aps, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MelvarelPayload> {
        override fun createFromParcel(parcel: Parcel): MelvarelPayload {
            return MelvarelPayload(parcel)
        }

        override fun newArray(size: Int): Array<MelvarelPayload?> {
            return arrayOfNulls(size)
        }
    }

}

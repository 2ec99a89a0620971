/*
 * Carries a badge count and an optional alert across Android's Parcel mechanism. writeToParcel
 * writes the two fields in a fixed order, and CREATOR rebuilds the object through the Parcel
 * constructor, which reads them back in that same order.
 */
package com.draratra.mytao.data.notification

import android.os.Parcel
import android.os.Parcelable

data class MelvarelNotificationPayload(val badge: Int, val alert: Alert?): Parcelable {
    /**
     * The reads must mirror writeToParcel: the int comes first, then the alert. The alert can come
     * back null when a null was written.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readParcelable(Alert::class.java.classLoader)
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(badge)
        parcel.writeParcelable(alert, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MelvarelNotificationPayload> {
        override fun createFromParcel(parcel: Parcel): MelvarelNotificationPayload {
            return MelvarelNotificationPayload(parcel)
        }

        override fun newArray(size: Int): Array<MelvarelNotificationPayload?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Records one received notification as a history row of item type 1: its payload, whether it was
 * seen, when it arrived and which user it belongs to. Parcelling writes the payload, the seen flag
 * as 1 or 0, the timestamp and the user id in that order, and the Parcel constructor reads them
 * back in the same order.
 */
package com.draratra.mytao.data.notification

import android.os.Parcel
import android.os.Parcelable

data class NotificationHistoryItem(val notificationData : MelvarelPayload,
                                   var hasBeenSeen : Boolean,
                                   var receivedDate : Long,
                                   var userId : String?) : BaseNotificationHistoryItem(itemType = 1), Parcelable {

    constructor(source: Parcel) : this(
            source.readParcelable<MelvarelPayload>(MelvarelPayload::class.java.classLoader)!!,
            1 == source.readInt(),
            source.readLong(),
            source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeParcelable(notificationData, 0)
        writeInt((if (hasBeenSeen) 1 else 0))
        writeLong(receivedDate)
        writeString(userId)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NotificationHistoryItem> = object : Parcelable.Creator<NotificationHistoryItem> {
            override fun createFromParcel(source: Parcel): NotificationHistoryItem = NotificationHistoryItem(source)
            override fun newArray(size: Int): Array<NotificationHistoryItem?> = arrayOfNulls(size)
        }
    }
}

/*
 * Keeps the notification history as an ArrayList that is itself Parcelable, so the whole list is
 * written and restored in one call.
 */
package com.draratra.mytao.data.notification

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

class NotificationHistory : ArrayList<NotificationHistoryItem>, Parcelable {

    constructor() : super()

    /**
     * Starts from an empty list through this(), then appends each item rebuilt by
     * NotificationHistoryItem.CREATOR, in the order writeToParcel wrote them.
     */
    constructor(parcel: Parcel) : this() {
        parcel.readTypedList(this, NotificationHistoryItem.CREATOR)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(this)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NotificationHistory> {
        override fun createFromParcel(parcel: Parcel): NotificationHistory {
            return NotificationHistory(parcel)
        }

        override fun newArray(size: Int): Array<NotificationHistory?> {
            return arrayOfNulls(size)
        }
    }

}

/*
 * Gives notification history rows a shared Parcelable base that stores only an integer item type,
 * which subclasses set to 0 for headers and 1 for items.
 */
package com.draratra.mytao.data.notification

import android.os.Parcel
import android.os.Parcelable

open class BaseNotificationHistoryItem(var itemType: Int) : Parcelable {

    constructor(source: Parcel) : this(
            source.readInt()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(itemType)
    }

    override fun describeContents() = 0

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where Android's Parcelable
         * machinery looks for it by reflection.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<BaseNotificationHistoryItem> = object : Parcelable.Creator<BaseNotificationHistoryItem> {
            override fun createFromParcel(source: Parcel): BaseNotificationHistoryItem = BaseNotificationHistoryItem(source)
            override fun newArray(size: Int): Array<BaseNotificationHistoryItem?> = arrayOfNulls(size)
        }
    }
}

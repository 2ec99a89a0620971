package com.draratra.mytao.data.api.socialwall.model

import android.os.Parcel
import android.os.Parcelable

class SocialWallPhotoModel(
        var Active: Boolean,
        var Date: String,
        var DateAdded: String,
        var DateTs: Long,
        var Description: String,
        var Id: String,
        var ImageUrl: String,
        var Link: String,
        var Provider: String,
        var ProviderPicId: String,
        var Username: String
) : Parcelable {
        /**
         * Reads fields in exactly the order writeToParcel writes them. Any change must be made in
         * both places.
         */
        constructor(parcel: Parcel) : this(
                parcel.readInt() == 1,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
        )

        /**
         * Gives an inactive placeholder with empty strings and DateTs 0.
         */
        constructor() : this(
                false,
                "",
                "",
                0,
                "",
                "",
                "",
                "",
                "",
                "",
                ""
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                // The Boolean travels as an int: 1 for true, 0 for false, read back as readInt()
                // == 1.
                parcel.writeInt(if (Active) 1 else 0)
                parcel.writeString(Date)
                parcel.writeString(DateAdded)
                parcel.writeLong(DateTs)
                parcel.writeString(Description)
                parcel.writeString(Id)
                parcel.writeString(ImageUrl)
                parcel.writeString(Link)
                parcel.writeString(Provider)
                parcel.writeString(ProviderPicId)
                parcel.writeString(Username)
        }

        override fun describeContents(): Int {
                return 0
        }

        /**
         * The companion is named CREATOR so that Android finds the Parcelable creator under that
         * required name.
         */
        companion object CREATOR : Parcelable.Creator<SocialWallPhotoModel> {
                override fun createFromParcel(parcel: Parcel): SocialWallPhotoModel {
                        return SocialWallPhotoModel(parcel)
                }

                override fun newArray(size: Int): Array<SocialWallPhotoModel?> {
                        return arrayOfNulls(size)
                }
        }
}

/*
 * One social wall picture as sent by the service and passed between Android components as a
 * Parcelable. Gson fills it by JSON key, which is either the property name or its SerializedName
 * value. writeToParcel and the Parcel constructor must keep the same field order and types, or the
 * fields are read back shifted.
 */
package com.draratra.mytao.data.api.socialwall.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class SocialWallPhotoModel(
        var Active: Boolean,
        var Date: String,
        var DateAdded: String,
        @SerializedName("DateTs") var dateTs: Long,
        @SerializedName("Description") var description: String,
        var Id: String,
        @SerializedName("ImageUrl") var imageUrl: String,
        var Link: String,
        @SerializedName("Provider") var provider: String,
        var ProviderPicId: String,
        var Username: String
) : Parcelable {
        /**
         * Reads fields in the order writeToParcel writes them; the !! throws if a null string was
         * written.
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
         * All-empty instance; Gson also uses a no-argument constructor when one exists, so JSON
         * keys that are absent keep these values.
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
                // The Boolean is stored as 1 or 0, and the Parcel constructor maps only 1 back to
                // true.
                parcel.writeInt(if (Active) 1 else 0)
                parcel.writeString(Date)
                parcel.writeString(DateAdded)
                parcel.writeLong(dateTs)
                parcel.writeString(description)
                parcel.writeString(Id)
                parcel.writeString(imageUrl)
                parcel.writeString(Link)
                parcel.writeString(provider)
                parcel.writeString(ProviderPicId)
                parcel.writeString(Username)
        }

        override fun describeContents(): Int {
                return 0
        }

        /**
         * Named CREATOR so that Android finds the static CREATOR field it needs to rebuild
         * instances.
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

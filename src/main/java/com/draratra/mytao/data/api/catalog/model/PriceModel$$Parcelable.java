/*
 * Writes a PriceModel into an Android Parcel and reads it back, using the same identity scheme as
 * the other wrappers in this package. An integer key comes first; then, only for an object not yet
 * seen, formattedPrice, price and currency follow in that order. read must consume the fields in
 * the order write emits them.
 */
package com.draratra.mytao.data.api.catalog.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class PriceModel$$Parcelable implements Parcelable, ParcelWrapper<com.draratra.mytao.data.api.catalog.model.PriceModel> {

    /**
     * The wrapped price; set by the constructor or by CREATOR, and returned by getParcel.
     */
    private com.draratra.mytao.data.api.catalog.model.PriceModel priceModel$$0;

    public PriceModel$$Parcelable(com.draratra.mytao.data.api.catalog.model.PriceModel priceModel$$2) {
        priceModel$$0 = priceModel$$2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Uses a fresh IdentityCollection for each top-level write.
     */
    @Override
    public void writeToParcel(Parcel parcel$$0, int flags) {
        write(priceModel$$0, parcel$$0, flags, new IdentityCollection());
    }

    /**
     * A caller that passes its own identityMap shares keys with this method, so one PriceModel
     * referenced twice in that graph is written in full once.
     */
    public static void write(com.draratra.mytao.data.api.catalog.model.PriceModel priceModel$$1, Parcel parcel$$0, int flags, IdentityCollection identityMap$$0) {
        int identity = identityMap$$0.getKey(priceModel$$1);
        if (identity != -1) {
            parcel$$0.writeInt(identity);
        } else {
            parcel$$0.writeInt(identityMap$$0.put(priceModel$$1));
            parcel$$0.writeString(priceModel$$1.formattedPrice);
            // price is a float and is written without a null marker.
            parcel$$0.writeFloat(priceModel$$1.price);
            parcel$$0.writeString(priceModel$$1.currency);
        }
    }

    @Override
    public com.draratra.mytao.data.api.catalog.model.PriceModel getParcel() {
        return priceModel$$0;
    }

    public static final Parcelable.Creator<PriceModel$$Parcelable> CREATOR = new Parcelable.Creator<PriceModel$$Parcelable>() {

        @Override
        public PriceModel$$Parcelable createFromParcel(Parcel parcel$$1) {
            return new PriceModel$$Parcelable(read(parcel$$1, new IdentityCollection()));
        }

        @Override
        public PriceModel$$Parcelable[] newArray(int size) {
            return new PriceModel$$Parcelable[size];
        }

    };

    /**
     * Returns the instance already built for a known key, and aborts on a key that is only
     * reserved. Otherwise it builds a new PriceModel and registers it before reading the fields.
     */
    public static com.draratra.mytao.data.api.catalog.model.PriceModel read(Parcel parcel$$2, IdentityCollection identityMap$$1) {
        int identity = parcel$$2.readInt();
        if (identityMap$$1.containsKey(identity)) {
            if (identityMap$$1.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (com.draratra.mytao.data.api.catalog.model.PriceModel) identityMap$$1.get(identity);
        }
        int reservation$$0 = identityMap$$1.reserve();
        com.draratra.mytao.data.api.catalog.model.PriceModel priceModel$$3 = new com.draratra.mytao.data.api.catalog.model.PriceModel();
        identityMap$$1.put(reservation$$0, priceModel$$3);
        priceModel$$3.formattedPrice = parcel$$2.readString();
        priceModel$$3.price = parcel$$2.readFloat();
        priceModel$$3.currency = parcel$$2.readString();
        // Stored under the Parcel's key so that later references to it return this object.
        identityMap$$1.put(identity, priceModel$$3);
        return priceModel$$3;
    }

}

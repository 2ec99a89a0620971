/*
 * Moves a FacetValueModel, with its nested subcategory trees, into and out of an Android Parcel.
 * write and read handle the same fields in the same order, and each recurses into itself for the
 * two nested FacetValueModel lists, passing one IdentityCollection down the whole tree. The first
 * time an object is met it is written in full after a fresh key; each later meeting writes only
 * the key, and read returns the instance built for it. CategoryModel$$Parcelable calls the static
 * write and read with its own collection, so facet values are shared across both classes.
 */
package com.draratra.mytao.data.api.catalog.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class FacetValueModel$$Parcelable implements Parcelable, ParcelWrapper<com.draratra.mytao.data.api.catalog.model.FacetValueModel> {

    /**
     * The wrapped model; given to the constructor or built by CREATOR, and returned by getParcel.
     */
    private com.draratra.mytao.data.api.catalog.model.FacetValueModel facetValueModel$$0;

    public FacetValueModel$$Parcelable(com.draratra.mytao.data.api.catalog.model.FacetValueModel facetValueModel$$2) {
        facetValueModel$$0 = facetValueModel$$2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Starts a new IdentityCollection, so keys from one top-level write are never reused by
     * another.
     */
    @Override
    public void writeToParcel(Parcel parcel$$0, int flags) {
        write(facetValueModel$$0, parcel$$0, flags, new IdentityCollection());
    }

    /**
     * Field order after the key: categoryType, possibleValues, code, filteredPossibleValues,
     * webUrl, name, urlParams, count, rawurlParams, title, value. read must follow exactly this
     * order.
     */
    public static void write(com.draratra.mytao.data.api.catalog.model.FacetValueModel facetValueModel$$1, Parcel parcel$$0, int flags, IdentityCollection identityMap$$0) {
        int identity = identityMap$$0.getKey(facetValueModel$$1);
        // For a known instance, writing its key alone stops the recursion on repeated or cyclic
        // references.
        if (identity != -1) {
            parcel$$0.writeInt(identity);
        } else {
            parcel$$0.writeInt(identityMap$$0.put(facetValueModel$$1));
            parcel$$0.writeString(facetValueModel$$1.categoryType);
            // The two lists are private fields, reached reflectively through InjectionUtil. Null
            // is written as -1; otherwise the size precedes the elements.
            if (InjectionUtil.getField(new InjectionUtil.GenericType<java.util.ArrayList<FacetValueModel>>()
            , com.draratra.mytao.data.api.catalog.model.FacetValueModel.class, facetValueModel$$1, "possibleValues") == null) {
                parcel$$0.writeInt(-1);
            } else {
                parcel$$0.writeInt(InjectionUtil.getField(new InjectionUtil.GenericType<java.util.ArrayList<FacetValueModel>>()
                , com.draratra.mytao.data.api.catalog.model.FacetValueModel.class, facetValueModel$$1, "possibleValues").size());
                for (FacetValueModel possibleValue : InjectionUtil.getField(new InjectionUtil.GenericType<java.util.ArrayList<FacetValueModel>>()
                , com.draratra.mytao.data.api.catalog.model.FacetValueModel.class, facetValueModel$$1, "possibleValues")) {
                    // Recurses with the same identityMap, so a child that also appears elsewhere
                    // in the graph is written in full only once.
                    write(possibleValue, parcel$$0, flags, identityMap$$0);
                }
            }
            parcel$$0.writeString(facetValueModel$$1.code);
            if (InjectionUtil.getField(new InjectionUtil.GenericType<java.util.ArrayList<FacetValueModel>>()
            , com.draratra.mytao.data.api.catalog.model.FacetValueModel.class, facetValueModel$$1, "filteredPossibleValues") == null) {
                parcel$$0.writeInt(-1);
            } else {
                parcel$$0.writeInt(InjectionUtil.getField(new InjectionUtil.GenericType<java.util.ArrayList<FacetValueModel>>()
                , com.draratra.mytao.data.api.catalog.model.FacetValueModel.class, facetValueModel$$1, "filteredPossibleValues").size());
                for (FacetValueModel filteredPossibleValue : InjectionUtil.getField(new InjectionUtil.GenericType<java.util.ArrayList<FacetValueModel>>()
                , com.draratra.mytao.data.api.catalog.model.FacetValueModel.class, facetValueModel$$1, "filteredPossibleValues")) {
                    // When getPossibleValues built this list, its entries are the same instances
                    // as in possibleValues, so each is written here as a key only.
                    write(filteredPossibleValue, parcel$$0, flags, identityMap$$0);
                }
            }
            parcel$$0.writeString(facetValueModel$$1.webUrl);
            parcel$$0.writeString(facetValueModel$$1.name);
            parcel$$0.writeString(facetValueModel$$1.urlParams);
            // count is a primitive, so it is always written, with no null marker.
            parcel$$0.writeInt(facetValueModel$$1.count);
            parcel$$0.writeString(facetValueModel$$1.rawurlParams);
            parcel$$0.writeString(facetValueModel$$1.title);
            parcel$$0.writeString(facetValueModel$$1.value);
        }
    }

    @Override
    public com.draratra.mytao.data.api.catalog.model.FacetValueModel getParcel() {
        return facetValueModel$$0;
    }

    /**
     * CREATOR rebuilds the wrapper from a Parcel, using a fresh IdentityCollection just as
     * writeToParcel does.
     */
    public static final Parcelable.Creator<FacetValueModel$$Parcelable> CREATOR = new Parcelable.Creator<FacetValueModel$$Parcelable>() {

        @Override
        public FacetValueModel$$Parcelable createFromParcel(Parcel parcel$$1) {
            return new FacetValueModel$$Parcelable(read(parcel$$1, new IdentityCollection()));
        }

        @Override
        public FacetValueModel$$Parcelable[] newArray(int size) {
            return new FacetValueModel$$Parcelable[size];
        }

    };

    /**
     * Reads the key first. A known key returns the earlier instance; otherwise a new one is built
     * by reading fields in write's order.
     */
    public static com.draratra.mytao.data.api.catalog.model.FacetValueModel read(Parcel parcel$$2, IdentityCollection identityMap$$1) {
        int identity = parcel$$2.readInt();
        if (identityMap$$1.containsKey(identity)) {
            // A key that is reserved but not yet filled cannot be returned, so reading stops with
            // ParcelerRuntimeException.
            if (identityMap$$1.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (com.draratra.mytao.data.api.catalog.model.FacetValueModel) identityMap$$1.get(identity);
        }
        // The empty instance is registered under a reservation before its children are read, so a
        // descendant that points back to it resolves to this object.
        int reservation$$0 = identityMap$$1.reserve();
        com.draratra.mytao.data.api.catalog.model.FacetValueModel facetValueModel$$3 = new com.draratra.mytao.data.api.catalog.model.FacetValueModel();
        identityMap$$1.put(reservation$$0, facetValueModel$$3);
        facetValueModel$$3.categoryType = parcel$$2.readString();
        int possibleValues$$0 = parcel$$2.readInt();
        java.util.ArrayList<FacetValueModel> possibleValues$$1;
        // The -1 from write restores null, not an empty list.
        if (possibleValues$$0 < 0) {
            possibleValues$$1 = null;
        } else {
            possibleValues$$1 = new java.util.ArrayList<FacetValueModel>(possibleValues$$0);
            for (int i$$0 = 0; i$$0 < possibleValues$$0; i$$0++) {
                FacetValueModel possibleValue;
                possibleValue = read(parcel$$2, identityMap$$1);
                possibleValues$$1.add(possibleValue);
            }
        }
        InjectionUtil.setField(com.draratra.mytao.data.api.catalog.model.FacetValueModel.class, facetValueModel$$3, "possibleValues", possibleValues$$1);
        facetValueModel$$3.code = parcel$$2.readString();
        int filteredPossibleValues$$1 = parcel$$2.readInt();
        java.util.ArrayList<FacetValueModel> filteredPossibleValues$$2;
        if (filteredPossibleValues$$1 < 0) {
            filteredPossibleValues$$2 = null;
        } else {
            filteredPossibleValues$$2 = new java.util.ArrayList<FacetValueModel>(filteredPossibleValues$$1);
            for (int i$$1 = 0; i$$1 < filteredPossibleValues$$1; i$$1++) {
                FacetValueModel filteredPossibleValue;
                // Entries written as bare keys resolve to instances already rebuilt for
                // possibleValues, so both lists share objects as they did before parcelling.
                filteredPossibleValue = read(parcel$$2, identityMap$$1);
                filteredPossibleValues$$2.add(filteredPossibleValue);
            }
        }
        // With filteredPossibleValues restored, getPossibleValues on the result returns it without
        // filtering again.
        InjectionUtil.setField(com.draratra.mytao.data.api.catalog.model.FacetValueModel.class, facetValueModel$$3, "filteredPossibleValues", filteredPossibleValues$$2);
        facetValueModel$$3.webUrl = parcel$$2.readString();
        facetValueModel$$3.name = parcel$$2.readString();
        facetValueModel$$3.urlParams = parcel$$2.readString();
        facetValueModel$$3.count = parcel$$2.readInt();
        facetValueModel$$3.rawurlParams = parcel$$2.readString();
        facetValueModel$$3.title = parcel$$2.readString();
        facetValueModel$$3.value = parcel$$2.readString();
        // Records the finished object under the key taken from the Parcel.
        identityMap$$1.put(identity, facetValueModel$$3);
        return facetValueModel$$3;
    }

}

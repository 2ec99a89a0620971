/*
 * Writes a CategoryModel into an Android Parcel and rebuilds it through the Parceler ParcelWrapper
 * contract. write emits the fields in one fixed order and read consumes them in that same order,
 * so the two must always change together. Both share an IdentityCollection with
 * FacetValueModel$$Parcelable, which gives each object an integer key the first time it is seen. A
 * later sighting writes only that key, and reading returns the instance already built for it.
 * Lists are written as a count followed by their elements, with -1 standing for null.
 */
package com.draratra.mytao.data.api.catalog.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class CategoryModel$$Parcelable implements Parcelable, ParcelWrapper<com.draratra.mytao.data.api.catalog.model.CategoryModel> {

    /**
     * The wrapped model; set by the constructor or by CREATOR, and handed back by getParcel.
     */
    private com.draratra.mytao.data.api.catalog.model.CategoryModel categoryModel$$0;

    public CategoryModel$$Parcelable(com.draratra.mytao.data.api.catalog.model.CategoryModel categoryModel$$2) {
        categoryModel$$0 = categoryModel$$2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each top-level write starts a fresh IdentityCollection, so identity keys only have meaning
     * inside one parcelled object graph.
     */
    @Override
    public void writeToParcel(Parcel parcel$$0, int flags) {
        write(categoryModel$$0, parcel$$0, flags, new IdentityCollection());
    }

    /**
     * Layout after the identity int: categoryType, possibleValues, code, relativeCategoriesModel,
     * filteredPossibleValues, webUrl, name, title. The same identityMap is passed into
     * FacetValueModel$$Parcelable.write, so facet values shared between the two lists are written
     * once.
     */
    public static void write(com.draratra.mytao.data.api.catalog.model.CategoryModel categoryModel$$1, Parcel parcel$$0, int flags, IdentityCollection identityMap$$0) {
        int identity = identityMap$$0.getKey(categoryModel$$1);
        // The model was already written in this graph, so only its existing key goes out; this
        // keeps repeated references and cycles from recursing.
        if (identity != -1) {
            parcel$$0.writeInt(identity);
        } else {
            // put registers the model and returns its new key. The key is written before the
            // fields so the reader can register the instance under the same key.
            parcel$$0.writeInt(identityMap$$0.put(categoryModel$$1));
            parcel$$0.writeString(categoryModel$$1.categoryType);
            // possibleValues is private, so it is read reflectively through InjectionUtil.
            // Package-private fields such as categoryType are read directly because this class is
            // in the same package.
            if (InjectionUtil.getField(new InjectionUtil.GenericType<java.util.ArrayList<FacetValueModel>>()
            , com.draratra.mytao.data.api.catalog.model.CategoryModel.class, categoryModel$$1, "possibleValues") == null) {
                parcel$$0.writeInt(-1);
            } else {
                parcel$$0.writeInt(InjectionUtil.getField(new InjectionUtil.GenericType<java.util.ArrayList<FacetValueModel>>()
                , com.draratra.mytao.data.api.catalog.model.CategoryModel.class, categoryModel$$1, "possibleValues").size());
                for (FacetValueModel possibleValue : InjectionUtil.getField(new InjectionUtil.GenericType<java.util.ArrayList<FacetValueModel>>()
                , com.draratra.mytao.data.api.catalog.model.CategoryModel.class, categoryModel$$1, "possibleValues")) {
                    // Example: possibleValues holds A and B, and filteredPossibleValues holds the
                    // same A and B instances. This loop writes both in full; the later loop writes
                    // only their keys.
                    FacetValueModel$$Parcelable.write(possibleValue, parcel$$0, flags, identityMap$$0);
                }
            }
            parcel$$0.writeString(categoryModel$$1.code);
            if (InjectionUtil.getField(new InjectionUtil.GenericType<java.util.ArrayList<RelativeCategoryModel>>()
            , com.draratra.mytao.data.api.catalog.model.CategoryModel.class, categoryModel$$1, "relativeCategoriesModel") == null) {
                parcel$$0.writeInt(-1);
            } else {
                parcel$$0.writeInt(InjectionUtil.getField(new InjectionUtil.GenericType<java.util.ArrayList<RelativeCategoryModel>>()
                , com.draratra.mytao.data.api.catalog.model.CategoryModel.class, categoryModel$$1, "relativeCategoriesModel").size());
                for (RelativeCategoryModel relativeCategory : InjectionUtil.getField(new InjectionUtil.GenericType<java.util.ArrayList<RelativeCategoryModel>>()
                , com.draratra.mytao.data.api.catalog.model.CategoryModel.class, categoryModel$$1, "relativeCategoriesModel")) {
                    // Relative categories go through the Parcel's own Parcelable support, so they
                    // are not tracked in identityMap and each element is written out on its own.
                    parcel$$0.writeParcelable(relativeCategory, flags);
                }
            }
            if (InjectionUtil.getField(new InjectionUtil.GenericType<java.util.ArrayList<FacetValueModel>>()
            , com.draratra.mytao.data.api.catalog.model.CategoryModel.class, categoryModel$$1, "filteredPossibleValues") == null) {
                parcel$$0.writeInt(-1);
            } else {
                parcel$$0.writeInt(InjectionUtil.getField(new InjectionUtil.GenericType<java.util.ArrayList<FacetValueModel>>()
                , com.draratra.mytao.data.api.catalog.model.CategoryModel.class, categoryModel$$1, "filteredPossibleValues").size());
                for (FacetValueModel filteredPossibleValue : InjectionUtil.getField(new InjectionUtil.GenericType<java.util.ArrayList<FacetValueModel>>()
                , com.draratra.mytao.data.api.catalog.model.CategoryModel.class, categoryModel$$1, "filteredPossibleValues")) {
                    FacetValueModel$$Parcelable.write(filteredPossibleValue, parcel$$0, flags, identityMap$$0);
                }
            }
            parcel$$0.writeString(categoryModel$$1.webUrl);
            parcel$$0.writeString(categoryModel$$1.name);
            parcel$$0.writeString(categoryModel$$1.title);
        }
    }

    @Override
    public com.draratra.mytao.data.api.catalog.model.CategoryModel getParcel() {
        return categoryModel$$0;
    }

    /**
     * Android uses CREATOR to rebuild the wrapper from a Parcel. Each call starts its own
     * IdentityCollection, mirroring writeToParcel.
     */
    public static final Parcelable.Creator<CategoryModel$$Parcelable> CREATOR = new Parcelable.Creator<CategoryModel$$Parcelable>() {

        @Override
        public CategoryModel$$Parcelable createFromParcel(Parcel parcel$$1) {
            return new CategoryModel$$Parcelable(read(parcel$$1, new IdentityCollection()));
        }

        @Override
        public CategoryModel$$Parcelable[] newArray(int size) {
            return new CategoryModel$$Parcelable[size];
        }

    };

    /**
     * Mirrors write: reads the identity key, then either returns a known instance or builds a new
     * one by reading fields in the exact order write emitted them.
     */
    public static com.draratra.mytao.data.api.catalog.model.CategoryModel read(Parcel parcel$$2, IdentityCollection identityMap$$1) {
        int identity = parcel$$2.readInt();
        // A key seen before means this object was already rebuilt earlier in the same Parcel, so
        // the same instance is returned and shared references stay shared.
        if (identityMap$$1.containsKey(identity)) {
            // A key that is reserved but has no instance yet cannot be returned, so reading aborts
            // with ParcelerRuntimeException.
            if (identityMap$$1.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (com.draratra.mytao.data.api.catalog.model.CategoryModel) identityMap$$1.get(identity);
        }
        // The new instance is stored under a reservation before its fields are read, so nested
        // reads that refer back to it find an object rather than an empty reservation.
        int reservation$$0 = identityMap$$1.reserve();
        com.draratra.mytao.data.api.catalog.model.CategoryModel categoryModel$$3 = new com.draratra.mytao.data.api.catalog.model.CategoryModel();
        identityMap$$1.put(reservation$$0, categoryModel$$3);
        categoryModel$$3.categoryType = parcel$$2.readString();
        int possibleValues$$0 = parcel$$2.readInt();
        java.util.ArrayList<FacetValueModel> possibleValues$$1;
        // A negative count is the -1 marker from write, and it restores null rather than an empty
        // list.
        if (possibleValues$$0 < 0) {
            possibleValues$$1 = null;
        } else {
            possibleValues$$1 = new java.util.ArrayList<FacetValueModel>(possibleValues$$0);
            for (int i$$0 = 0; i$$0 < possibleValues$$0; i$$0++) {
                FacetValueModel possibleValue;
                possibleValue = FacetValueModel$$Parcelable.read(parcel$$2, identityMap$$1);
                possibleValues$$1.add(possibleValue);
            }
        }
        // Private list fields are assigned reflectively via InjectionUtil.setField.
        InjectionUtil.setField(com.draratra.mytao.data.api.catalog.model.CategoryModel.class, categoryModel$$3, "possibleValues", possibleValues$$1);
        categoryModel$$3.code = parcel$$2.readString();
        int relativeCategoriesModel$$0 = parcel$$2.readInt();
        java.util.ArrayList<RelativeCategoryModel> relativeCategoriesModel$$1;
        if (relativeCategoriesModel$$0 < 0) {
            relativeCategoriesModel$$1 = null;
        } else {
            relativeCategoriesModel$$1 = new java.util.ArrayList<RelativeCategoryModel>(relativeCategoriesModel$$0);
            for (int i$$1 = 0; i$$1 < relativeCategoriesModel$$0; i$$1++) {
                RelativeCategoryModel relativeCategoryModel$$2;
                // The class loader of this wrapper resolves the element classes named in the
                // Parcel.
                relativeCategoryModel$$2 = (RelativeCategoryModel) parcel$$2.readParcelable(CategoryModel$$Parcelable.class.getClassLoader());
                relativeCategoriesModel$$1.add(relativeCategoryModel$$2);
            }
        }
        InjectionUtil.setField(com.draratra.mytao.data.api.catalog.model.CategoryModel.class, categoryModel$$3, "relativeCategoriesModel", relativeCategoriesModel$$1);
        int filteredPossibleValues$$1 = parcel$$2.readInt();
        java.util.ArrayList<FacetValueModel> filteredPossibleValues$$2;
        if (filteredPossibleValues$$1 < 0) {
            filteredPossibleValues$$2 = null;
        } else {
            filteredPossibleValues$$2 = new java.util.ArrayList<FacetValueModel>(filteredPossibleValues$$1);
            for (int i$$2 = 0; i$$2 < filteredPossibleValues$$1; i$$2++) {
                FacetValueModel filteredPossibleValue;
                filteredPossibleValue = FacetValueModel$$Parcelable.read(parcel$$2, identityMap$$1);
                filteredPossibleValues$$2.add(filteredPossibleValue);
            }
        }
        // Because filteredPossibleValues is restored, getPossibleValues on the rebuilt model
        // returns this list as-is and does not filter again.
        InjectionUtil.setField(com.draratra.mytao.data.api.catalog.model.CategoryModel.class, categoryModel$$3, "filteredPossibleValues", filteredPossibleValues$$2);
        categoryModel$$3.webUrl = parcel$$2.readString();
        categoryModel$$3.name = parcel$$2.readString();
        categoryModel$$3.title = parcel$$2.readString();
        // Records the finished instance under the key read from the Parcel.
        identityMap$$1.put(identity, categoryModel$$3);
        return categoryModel$$3;
    }

}

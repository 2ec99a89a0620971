/*
 * Parceler wrapper that lets a SearchSuggestionModel travel through an Android Parcel.
 * writeToParcel and CREATOR each start a fresh IdentityCollection and delegate to the static write
 * and read, which must handle the model's seven fields in the same order. The collection numbers
 * each instance, so a repeated reference is written once and restored as the same object.
 */
package com.draratra.mytao.data.api.search.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class SearchSuggestionModel$$Parcelable implements Parcelable, ParcelWrapper<SearchSuggestionModel> {

    private SearchSuggestionModel searchSuggestionModel;

    public SearchSuggestionModel$$Parcelable(SearchSuggestionModel searchSuggestionModel) {
        this.searchSuggestionModel = searchSuggestionModel;
    }

    @Override
    public SearchSuggestionModel getParcel() {
        return searchSuggestionModel;
    }

    /**
     * Android looks up this public static CREATOR field by name when unparcelling.
     */
    public static final Parcelable.Creator<SearchSuggestionModel$$Parcelable> CREATOR = new Parcelable.Creator<SearchSuggestionModel$$Parcelable>() {

        @Override
        public SearchSuggestionModel$$Parcelable createFromParcel(Parcel parcel) {
            return new SearchSuggestionModel$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public SearchSuggestionModel$$Parcelable[] newArray(int size) {
            return new SearchSuggestionModel$$Parcelable[size];
        }

    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(searchSuggestionModel, parcel, flags, new IdentityCollection());
    }

    /**
     * An already numbered model is written as its number alone. Otherwise a new number is stored,
     * followed by the six strings and nbResults. Example: the same model written twice into one
     * collection yields number and fields, then only the number.
     */
    public static void write(SearchSuggestionModel searchSuggestionModel, Parcel parcel, int flags, IdentityCollection identityCollection) {
        int identity = identityCollection.getKey(searchSuggestionModel);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityCollection.put(searchSuggestionModel));
            parcel.writeString(searchSuggestionModel.seoNameCom);
            parcel.writeString(searchSuggestionModel.secondId);
            parcel.writeString(searchSuggestionModel.seoUrlCom);
            parcel.writeString(searchSuggestionModel.nameCom);
            parcel.writeString(searchSuggestionModel.categoryCode);
            parcel.writeString(searchSuggestionModel.title);
            parcel.writeInt(searchSuggestionModel.nbResults);
        }
    }

    /**
     * A known number returns the instance already built. A number that is still reserved means the
     * object refers back to itself mid-construction, which cannot be resolved, so read throws.
     */
    public static SearchSuggestionModel read(Parcel parcel, IdentityCollection identityCollection) {
        int identity = parcel.readInt();
        if (identityCollection.containsKey(identity)) {
            if (identityCollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (SearchSuggestionModel) identityCollection.get(identity);
        }
        // The new instance is registered under the reserved key before its fields are read, and
        // under the parcel's number once filled, so later references to that number get this
        // object.
        int key = identityCollection.reserve();
        SearchSuggestionModel searchSuggestionModel = new SearchSuggestionModel();
        identityCollection.put(key, searchSuggestionModel);
        // Parcel values carry no names, so this read order must match write exactly; a mismatch
        // shifts every later field.
        searchSuggestionModel.seoNameCom = parcel.readString();
        searchSuggestionModel.secondId = parcel.readString();
        searchSuggestionModel.seoUrlCom = parcel.readString();
        searchSuggestionModel.nameCom = parcel.readString();
        searchSuggestionModel.categoryCode = parcel.readString();
        searchSuggestionModel.title = parcel.readString();
        searchSuggestionModel.nbResults = parcel.readInt();
        identityCollection.put(identity, searchSuggestionModel);
        return searchSuggestionModel;
    }

}

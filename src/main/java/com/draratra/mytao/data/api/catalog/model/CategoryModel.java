/*
 * Holds one catalog category as parsed by Gson and parcelled via @ParcelClass. Its package-private
 * fields let CategoryModel$$Parcelable, in the same package, read and write them directly. getName
 * falls back to title when name is null or empty. getPossibleValues builds, on its first call, a
 * list of the subcategories with duplicates dropped and caches it in filteredPossibleValues.
 */
package com.draratra.mytao.data.api.catalog.model;

import com.google.gson.annotations.SerializedName;
import com.draratra.mytao.utils.AppLog;

import java.util.ArrayList;

import org.parceler.ParcelClass;

@ParcelClass(CategoryModel.class)
public class CategoryModel {

    @SerializedName("code")
    String code;

    @SerializedName("name")
    String name;

    @SerializedName("title")
    String title;

    @SerializedName("categoryType")
    String categoryType;

    @SerializedName("webUrl")
    String webUrl;

    /**
     * Filled from the JSON key "subCategories"; getPossibleValues never returns this list
     * directly.
     */
    @SerializedName("subCategories")
    private ArrayList<FacetValueModel> possibleValues;

    @SerializedName("relativeCategories")
    private ArrayList<RelativeCategoryModel> relativeCategoriesModel;

    /**
     * Cache for getPossibleValues; stays null until that method first runs with a non-null
     * possibleValues, or until the Parcel reader sets it.
     */
    private ArrayList<FacetValueModel> filteredPossibleValues;

    public String getCode() { return code; }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Example: name "" with title "Shoes" gives "Shoes"; if both are null the result is null.
     */
    public String getName() {
        if (name != null && !name.isEmpty()) {
            return name;
        }
        else {
            return title;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(String categoryType) {
        this.categoryType = categoryType;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public ArrayList<RelativeCategoryModel> getRelativeCategories() {
        return relativeCategoriesModel;
    }

    public void setRelativeCategories(ArrayList<RelativeCategoryModel> relativeCategories) {
        this.relativeCategoriesModel = relativeCategories;
    }

    /**
     * The filter runs only once, so after filteredPossibleValues is set, later changes to
     * possibleValues are not seen. Returns null while possibleValues is null.
     */
    public ArrayList<FacetValueModel> getPossibleValues() {


        if (possibleValues != null && filteredPossibleValues == null) {
            filteredPossibleValues = new ArrayList<>();
            // Keeps the first entry for each key: an entry is dropped when a kept entry's code or
            // value equals its code, ignoring case. Example: codes "RED", "red", "Blue" keep "RED"
            // and "Blue". Each comparison is also passed to AppLog.INSTANCE.error.
            for (FacetValueModel item1 : possibleValues) {
                Boolean exists = false;
                for (FacetValueModel item2 : filteredPossibleValues) {
                    AppLog.INSTANCE.error(item1.code + " - " + item2.code);
                    if ((item2.code != null && item2.code.equalsIgnoreCase(item1.code) ||
                            (item2.value != null && item2.value.equalsIgnoreCase(item1.code)))) {
                        exists = true;
                        AppLog.INSTANCE.error("Existes");
                    }
                }
                if (!exists)
                    filteredPossibleValues.add(item1);
            }
        }

        return filteredPossibleValues;
    }

}

/*
 * One selectable filter value or subcategory, parsed by Gson and parcelled through @ParcelClass.
 * Its package-private fields are read and written directly by FacetValueModel$$Parcelable and by
 * the filter in CategoryModel. Subcategories nest as further FacetValueModel lists, so the type
 * forms a tree. getName prefers name and falls back to title, and getPossibleValues returns a
 * cached, de-duplicated copy of the subcategories.
 */
package com.draratra.mytao.data.api.catalog.model;

import com.google.gson.annotations.SerializedName;
import com.draratra.mytao.utils.AppLog;

import java.util.ArrayList;

import org.parceler.ParcelClass;

@ParcelClass(FacetValueModel.class)
public class FacetValueModel {

    @SerializedName("code")
    String code;

    @SerializedName("name")
    String name;

    @SerializedName("title")
    String title;

    @SerializedName("urlParams")
    String urlParams;

    @SerializedName("rawurlParams")
    String rawurlParams;

    /**
     * A primitive, so it reads 0 when the JSON has no "count".
     */
    @SerializedName("count")
    int count;

    @SerializedName("value")
    String value;

    @SerializedName("categoryType")
    String categoryType;

    @SerializedName("webUrl")
    String webUrl;

    @SerializedName("subCategories")
    private ArrayList<FacetValueModel> possibleValues;

    /**
     * Filled lazily by getPossibleValues, or by the Parcel reader.
     */
    private ArrayList<FacetValueModel> filteredPossibleValues;

    public String getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns title when name is null or empty; for example, name "" with title "Red" gives "Red".
     */
    public String getName() {
        if (name != null && !name.isEmpty()) {
            return name;
        }
        else {
            return title;
        }
    }

    public String getUrlParams() {
        return urlParams;
    }

    public String getRawurlParams() {
        return rawurlParams;
    }

    public int getCount(){ return count;}

    /**
     * Built once, on the first call with a non-null possibleValues, and reused after that, so
     * later changes to possibleValues are not reflected. Returns null while possibleValues is
     * null.
     */
    public ArrayList<FacetValueModel> getPossibleValues() {

        if (possibleValues != null && filteredPossibleValues == null) {
            filteredPossibleValues = new ArrayList<>();
            // An entry is skipped when any kept entry's code or value matches its code, ignoring
            // case. Example: a kept value "xl" drops a later entry with code "XL". Each comparison
            // is passed to AppLog.INSTANCE.error.
            for (FacetValueModel item1 : possibleValues) {
                Boolean exists = false;
                for (FacetValueModel item2 : filteredPossibleValues) {
                    AppLog.INSTANCE.error(item1.code + " - " + item2.code);
                    if ((item2.code != null && item2.code.equalsIgnoreCase(item1.code)) || ((item2.value != null && item2.value.equalsIgnoreCase(item1.code)))) {
                        exists = true;
                    }
                }
                if (!exists)
                    filteredPossibleValues.add(item1);
            }
        }

        return filteredPossibleValues;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCount(int count) {
        this.count = count;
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

}

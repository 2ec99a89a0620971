/*
 * Gson target for the category list call: holds the numeric result code and the "result" array as
 * CategoryModel entries. The list is null when the JSON lacks that key.
 */
package com.draratra.mytao.data.api.catalog.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CategoriesResponse {

    @SerializedName("resultCode")
    private int resultCode;

    @SerializedName("result")
    private ArrayList<CategoryModel> categories;
    public int getResultCode() {
        return resultCode;
    }

    public ArrayList<CategoryModel> getCategories() {
        return categories;
    }
}

/*
 * Gson target for one category page from getDetailCategoryV2. It holds the result code, the
 * category code from the "category" key, pagination, the product list under "results", the facet
 * groups offered for filtering, and related categories. Any absent key leaves its field null, or 0
 * for resultCode.
 */
package com.draratra.mytao.data.api.catalog.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DetailCategoryResponse {

    @SerializedName("resultCode")
    private int resultCode;

    @SerializedName("category")
    private String categoryCode;

    @SerializedName("pagination")
    private PaginationModel pagination;

    @SerializedName("results")
    private ArrayList<ProductModel> products;

    @SerializedName("facets")
    private ArrayList<FacetModel> facets;

    @SerializedName("relativeCategories")
    private ArrayList<RelativeCategoryModel> relativeCategories;



    public int getResultCode() {
        return resultCode;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public PaginationModel getPagination() {
        return pagination;
    }

    public ArrayList<ProductModel> getProducts() {
        return products;
    }

    public ArrayList<FacetModel> getFacets() {
        return facets;
    }

    public ArrayList<RelativeCategoryModel> getRelativeCategories() {
        return relativeCategories;
    }
}

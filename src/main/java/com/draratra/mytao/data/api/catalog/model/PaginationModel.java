package com.draratra.mytao.data.api.catalog.model;

import com.google.gson.annotations.SerializedName;

/**
 * Paging block of a product list response.
 */
public class PaginationModel {

    @SerializedName("totalNumberOfResults")
    private int totalNumberOfResults;

    @SerializedName("numberOfPages")
    private int numberOfPages;

    public int getTotalNumberOfResults() {
        return totalNumberOfResults;
    }

    public int getNumberOfPages() {
        return numberOfPages;
    }
}

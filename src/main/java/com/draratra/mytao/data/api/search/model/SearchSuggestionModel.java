/*
 * Suggestion entry parsed from JSON by Gson and carried between Android components through
 * Parceler. Its fields are package-private so the Parcelable wrapper in this package can set them,
 * while callers read them only through getters.
 */
package com.draratra.mytao.data.api.search.model;

import com.google.gson.annotations.SerializedName;

import org.parceler.ParcelClass;

@ParcelClass(SearchSuggestionModel.class)
public class SearchSuggestionModel {

    @SerializedName("title")
    String title;

    /**
     * The JSON key is nrResults while the field is nbResults; a missing key leaves it at 0.
     */
    @SerializedName("nrResults")
    int nbResults;

    @SerializedName("categoryCode")
    String categoryCode;

    @SerializedName("secondId")
    String secondId;

    @SerializedName("name_com")
    String nameCom;

    @SerializedName("seo_name_com")
    String seoNameCom;

    @SerializedName("seo_url_com")
    String seoUrlCom;


    public String getTitle() {
        return title;
    }

    public int getNbResults() {
        return nbResults;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public String getSecondId() {
        return secondId;
    }

    public String getNameCom() {
        return nameCom;
    }

    public String getSeoNameCom() {
        return seoNameCom;
    }

    public String getSeoUrlCom() {
        return seoUrlCom;
    }
}

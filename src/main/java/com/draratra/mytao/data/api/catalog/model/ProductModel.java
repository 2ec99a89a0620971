/*
 * Holds one catalog product that Gson fills from JSON, where each field takes the key named in its
 * @SerializedName, and @ParcelClass makes it parcelable. The fields are package-private and have
 * no setters, so code outside this package can only read them through the getters.
 */
package com.draratra.mytao.data.api.catalog.model;

import com.google.gson.annotations.SerializedName;

import org.parceler.ParcelClass;

/**
 * Model for Product
 */
@ParcelClass(ProductModel.class)
public class ProductModel {
    @SerializedName("code")
    String code;

    @SerializedName("name")
    String name;

    @SerializedName("seoName")
    String seoName;

    /**
     * The JSON key "url" fills detailsUrl; renaming the annotation value would leave this field
     * null.
     */
    @SerializedName("url")
    String detailsUrl;

    @SerializedName("imageURL")
    String imageURL;

    @SerializedName("pictoUrl")
    String pictoUrl;

    @SerializedName("price")
    PriceModel price;

    @SerializedName("discountPrice")
    PriceModel discountPrice;

    @SerializedName("currency")
    String currency;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getSeoName() {
        return seoName;
    }

    public String getDetailsUrl() {
        return detailsUrl;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getPictoUrl() {
        return pictoUrl;
    }

    public PriceModel getPrice() {
        return price;
    }

    public PriceModel getDiscountPrice() {
        return discountPrice;
    }

    public String getCurrency() {
        return currency;
    }
}

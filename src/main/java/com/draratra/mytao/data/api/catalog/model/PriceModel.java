/*
 * A price parsed by Gson: the currency, the display text from "formattedValue", and the numeric
 * amount from "value" as a float. PriceModel$$Parcelable reads and writes the package-private
 * fields directly.
 */
package com.draratra.mytao.data.api.catalog.model;

import com.google.gson.annotations.SerializedName;

import org.parceler.ParcelClass;

@ParcelClass(PriceModel.class)
public class PriceModel {

    @SerializedName("currency")
    String currency;

    @SerializedName("formattedValue")
    String formattedPrice;

    @SerializedName("value")
    float price;


    public String getCurrency() {
        return currency;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public float getPrice() {
        return price;
    }
}

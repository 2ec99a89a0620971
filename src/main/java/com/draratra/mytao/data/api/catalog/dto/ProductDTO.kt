/*
 * Presents a ProductModel to the UI as display strings. The title, URLs and prices are derived
 * from model fields. Image and picto URLs without a scheme get an http: prefix. A discount
 * switches which price is shown as current and which as crossed out.
 */
package com.draratra.mytao.data.api.catalog.dto

import android.content.Context
import com.draratra.mytao.data.BaseDTO
import com.draratra.mytao.data.api.catalog.model.ProductModel

class ProductDTO : BaseDTO<ProductModel> {

    constructor(context: Context, model: ProductModel) : super(context, model) {}

    /**
     * Get product's Code
     * @return String
     */
    val code: String
        get() {
            return model.code
        }

    /**
     * Get product's SEO name, or its name when there is none
     */
    val title: String?
        get() {
            return if(model.getSeoName().isNullOrEmpty()) model.name
            else model.getSeoName()
        }

    /**
     * Product Url
     */
    val url: String
        get() {
            return if(model.detailsUrl.isNullOrEmpty()) "" else model.detailsUrl
        }

    /**
     * Get Product Image
     * @return String
     */
    val imageUrl: String
        get() {
            return if(model.imageURL != null && !model.imageURL.startsWith("http")) "http:${model.imageURL}" else model.imageURL ?: ""
        }

    val currency: String
        get() {
            return model.currency
        }

    val crossPriceString: String
        get() {
            // A crossed-out price exists only when a discount applies; with no discount this is
            // empty and priceString shows the regular price.
            return if(model.discountPrice != null) model.price.formattedPrice else ""
        }

    val priceString: String
        get() {
            return if(model.discountPrice != null) model.discountPrice.formattedPrice else model.price.formattedPrice
        }

    /**
     * Get Product picto
     */
    val picto: String
        get(){
            return if(model.pictoUrl != null) if(!model.pictoUrl.startsWith("http")) "http:${model.pictoUrl}" else model.pictoUrl  else ""
        }

}

/*
 * Receives a category-detail response for a deeplink. It writes the total result count into the
 * header text view when that view exists. It then shows a long "not found" toast when the count is
 * zero, or opens the detail screen of the first returned product.
 */
package com.draratra.mytao.ui.main

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView

import com.draratra.mytao.R
import com.draratra.mytao.data.api.catalog.dto.ProductDTO
import com.draratra.mytao.data.api.catalog.model.DetailCategoryResponse
import com.draratra.mytao.utils.NavigationManager

import io.reactivex.functions.Consumer

class DeeplinkResponseConsumer(private val context: Context?, private val activity: MainActivity, private val uri: Uri?) :
    Consumer<DetailCategoryResponse> {
    override fun accept(productsResponse: DetailCategoryResponse) {
        val totalResult = productsResponse.pagination.totalNumberOfResults
        // The view is looked up first so the count is written only when the current layout
        // contains the header text view; otherwise the update is skipped.
        if (activity.findViewById<AppCompatTextView?>(R.id.headerFilterProductsSizeText) != null)
            activity.findViewById<AppCompatTextView>(R.id.headerFilterProductsSizeText).text =
                "$totalResult"
        if (totalResult == 0) {
            Toast.makeText(
                activity.baseContext,
                activity.getString(R.string.product_search_not_found_string),
                Toast.LENGTH_LONG
            ).show()
        } else {
            // Only the first product is used, however many results the pagination reports.
            val productModel = productsResponse.products[0]
            // The route is a slash followed by the product code with every "_com" removed, e.g.
            // code "abc_com" gives "/abc"; context must be non-null here or the !! throws.
            NavigationManager.goToProductDetail(
                activity.supportFragmentManager,
                ProductDTO(context!!, productModel),
                "/" + productModel.code.replace("_com", "")
            )
        }
    }
}

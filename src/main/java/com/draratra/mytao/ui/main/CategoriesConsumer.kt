/*
 * Copies the category list from each categories response into the static MainActivity.categories
 * field, replacing the list held before.
 */
package com.draratra.mytao.ui.main

import com.draratra.mytao.data.api.catalog.model.CategoriesResponse

import io.reactivex.functions.Consumer

object CategoriesConsumer : Consumer<CategoriesResponse> {
    override fun accept(categoriesResponse: CategoriesResponse) {
        MainActivity.categories =
            categoriesResponse.categories
    }
}

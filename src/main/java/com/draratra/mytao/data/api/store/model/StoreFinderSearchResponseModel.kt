/*
 * Wraps the page of store search results under the JSON key result.
 */
package com.draratra.mytao.data.api.store.model

import com.google.gson.annotations.SerializedName

class StoreFinderSearchResponseModel(
    @SerializedName("result")
    val result: StoreFinderSearchPageDataModel
)

/*
 * Holds one page of store search results from JSON, with the search origin coordinates and a
 * bounding box of latitudes and longitudes.
 */
package com.draratra.mytao.data.api.store.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON key results fills storesList; pagination and sorts are typed Any.
 */
class StoreFinderSearchPageDataModel(
    val pagination: Any,
    @SerializedName("results")
    val storesList: MutableList<StoreModel>?,
    val sorts: Any,
    val sourceLatitude: Double,
    val sourceLongitude: Double,
    val locationText: String? = null,
    val boundWestLongitude: Double,
    val boundEastLongitude: Double,
    val boundNorthLatitude: Double,
    val boundSouthLatitude: Double
)

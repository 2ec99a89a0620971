/*
 * Describes one store in the search results: its address, location, images and opening hours, with
 * distance and travel-time text as received.
 */
package com.draratra.mytao.data.api.store.model

/**
 * distanceKm is typed Any, so its JSON form is left open.
 */
class StoreModel(
    var id: String? = null,
    var address: StoreAddressModel,
    var displayName: String? = null,
    var description: String? = null,
    var formattedDistance: String? = null,
    var distanceKm: Any,
    var geoPoint: StoreGeoPointModel,
    var url: String? = null,
    var mapIcon: String? = null,
    var storeImages: MutableList<StoreImageModel>,
    var name: String? = null,
    var openingHours: StoreOpeningHoursModel,
    var carTime: String? = null,
    var walkTime: String? = null
)

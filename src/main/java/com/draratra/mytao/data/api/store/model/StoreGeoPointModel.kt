package com.draratra.mytao.data.api.store.model

/**
 * A store's position ("geoPoint").
 */
class StoreGeoPointModel(
    var latitude: Double,
    var longitude: Double
)

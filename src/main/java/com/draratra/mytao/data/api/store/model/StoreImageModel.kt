package com.draratra.mytao.data.api.store.model

/**
 * One entry of a store's "storeImages"; no field of it is read.
 */
class StoreImageModel

package com.draratra.mytao.data.api.catalog.model

/**
 * Paging of a product list: total product count and page count.
 */
class PaginationModel(
    var totalNumberOfResults: Int = 0,
    var numberOfPages: Int = 0
)

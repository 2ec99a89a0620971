/*
 * Gson-parsed group of search suggestions under an index name and title; absent JSON keys leave
 * the empty defaults.
 */
package com.draratra.mytao.data.api.search.model

import com.google.gson.annotations.SerializedName

class SearchSuggestionsGroupModel {
    @SerializedName("indexName")
    var indexName: String = ""

    @SerializedName("indexTitle")
    var indexTitle: String = ""

    @SerializedName("suggestions")
    var suggestions: List<SearchSuggestionModel> = ArrayList()
}

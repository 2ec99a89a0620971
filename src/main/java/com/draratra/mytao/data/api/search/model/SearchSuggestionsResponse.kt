/*
 * Top-level search suggestion reply; the JSON key suggestionGroups fills the suggestions list.
 */
package com.draratra.mytao.data.api.search.model

import com.google.gson.annotations.SerializedName

class SearchSuggestionsResponse {
    @SerializedName("suggestionGroups")
    var suggestions: List<SearchSuggestionsGroupModel> = ArrayList()
}

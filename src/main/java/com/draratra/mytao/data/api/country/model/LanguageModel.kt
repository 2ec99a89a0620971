/*
 * Gson-mapped language record, ordered by name, that maps its isocode onto a TAOLanguageType.
 */
package com.draratra.mytao.data.api.country.model

import com.google.gson.annotations.SerializedName

import java.util.Locale

open class LanguageModel(
    @SerializedName("name") var name: String,
    @SerializedName("isocode") var code: String,
    @SerializedName("domainName") var domainName: String,
    @SerializedName("baseSiteId") var baseSiteId: String
) : Comparable<LanguageModel> {
    constructor() : this("", "", "", "")

    override operator fun compareTo(other: LanguageModel): Int = name.compareTo(other.name)

    private fun isPolish() = code.lowercase() == "pl"
    private fun isSpanish() = code.lowercase() == "es"
    private fun isDutch() = code.lowercase() == "nl"
    private fun isEnglish() = code.lowercase() == "en"
    /**
     * Unlike the exact checks above, this matches "fr" anywhere in the code and ignores case, so
     * "FR" and "fr-BE" both count.
     */
    private fun isFrench() = code.lowercase(Locale.getDefault()).contains("fr", true)

    /**
     * Checks run in this order and the first match wins; any code that matches none of them, such
     * as "de" or "", yields ENGLISH.
     */
    fun languageType(): TAOLanguageType {
        return when {
            isPolish() -> TAOLanguageType.POLISH
            isEnglish() -> TAOLanguageType.ENGLISH
            isDutch() -> TAOLanguageType.DUTCH
            isFrench() -> TAOLanguageType.FRENCH
            isSpanish() -> TAOLanguageType.SPANISH
            else -> TAOLanguageType.ENGLISH
        }
    }
}

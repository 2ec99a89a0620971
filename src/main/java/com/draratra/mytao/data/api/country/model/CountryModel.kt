/*
 * Gson-mapped country record, sortable by name with case-sensitive String ordering; the
 * no-argument constructor yields empty codes, merchant false and an empty name.
 */
package com.draratra.mytao.data.api.country.model

import com.google.gson.annotations.SerializedName

open class CountryModel(
    @SerializedName("isocode") var isoCode: String,
    @SerializedName("baseSiteId") var baseSiteId: String,

    @SerializedName("merchant") var isMerchant: Boolean = false,
    @SerializedName("name") var name: String = ""
) : Comparable<CountryModel> {

    constructor() : this("", "")

    override operator fun compareTo(other: CountryModel): Int = name.compareTo(other.name)
}

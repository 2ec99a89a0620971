/*
 * Gson envelope whose "result" array holds the countries CountryManager unwraps, alongside result
 * and error fields.
 */
package com.draratra.mytao.data.api.country.model

import com.google.gson.annotations.SerializedName

class CountryResponseModel(
    @SerializedName("result") val countryResponseList: List<CountryModel>,
    val resultCode: Int,
    val errorCode: Any,
    val errorMsg: Any
)

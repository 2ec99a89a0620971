/*
 * Gson envelope whose "result" array holds the languages CountryManager unwraps, alongside result
 * and error fields.
 */
package com.draratra.mytao.data.api.country.model

import com.google.gson.annotations.SerializedName

class LanguageResponseModel(
    @SerializedName("result") val languageResponseList: List<LanguageModel>,
    val resultCode: Int,
    val errorCode: Any,
    val errorMsg: Any
)

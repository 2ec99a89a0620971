/*
 * Wraps the server's country list, read from the JSON key "result", with a result code and error
 * fields.
 */
package com.draratra.mytao.data.api.store.model

import com.google.gson.annotations.SerializedName

/**
 * getCountriesWhenExistStores keeps only countryResponseList and drops the other fields.
 */
class StoreCountryResponseModel constructor(@SerializedName("result") val countryResponseList : List<StoreCountryModel>,
                                            val resultCode : Int,
                                            val errorCode : Any,
                                            val errorMsg : Any)

/*
 * Holds a store's address as mutable properties. Most of them are nullable strings, or boolean
 * flags that default to false.
 */
package com.draratra.mytao.data.api.store.model

import com.draratra.mytao.data.api.country.model.CountryModel

/**
 * Only country and countryy have no default, so every caller must pass both. They have different
 * types: country is a StoreCountryModel and countryy is a CountryModel. Of all these fields,
 * StoreDTO reads only streetName, postalCode, town and phone, so the others are carried along but
 * not displayed through it.
 */
class StoreAddressModel(var id: String? = null,
                        var lastName: String? = null,
                        var firstName: String? = null,
                        var country: StoreCountryModel,
                        var town: String? = null,
                        var companyName: String? = null,
                        var postalCode: String? = null,
                        var title: String? = null,
                        var titleCode: String? = null,
                        var formattedAddress: String? = null,
                        var phone: String? = null,
                        var visibleInAddressBook: Boolean = false,
                        var shippingAddress: Boolean = false,
                        var billingAddress: Boolean = false,
                        var defaultAddress: Boolean = false,
                        var addressHome: Boolean = false,
                        var addressRelay: Boolean = false,
                        var region: String? = null,
                        var line1: String? = null,
                        var line2: String? = null,
                        var email: String? = null,
                        var streetNumber: String? = null,
                        var complementName: String? = null,
                        var regionData: String? = null,
                        var bister: String? = null,
                        var addressShop: Boolean = false,
                        var countryy: CountryModel,
                        var streetName: String? = null,
                        var district: String? = null,
                        var complementAddr: String? = null,
                        var complement: String? = null,
                        var remarks: String? = null
)

/*
 * Declares storage operations to insert, clear and list country models.
 */
package com.draratra.mytao.data.api.country.model

interface CountryDao {
    fun insertCountry(country: CountryModel)

    fun deleteAll()

    fun getAll(): List<CountryModel>
}

/*
 * Declares storage operations to insert, clear and list language models.
 */
package com.draratra.mytao.data.api.country.model

interface LanguageDao {
    fun insertLanguage(language: LanguageModel)

    fun deleteAll()

    fun getAll(): List<LanguageModel>
}

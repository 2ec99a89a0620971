/*
 * Lists the languages that LanguageModel.languageType can map a code to.
 */
package com.draratra.mytao.data.api.country.model

enum class TAOLanguageType {
    FRENCH,
    POLISH,
    DUTCH,
    ENGLISH,
    SPANISH
}

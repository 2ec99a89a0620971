/*
 * Room database type whose abstract getters hand out the access objects for country and language
 * data.
 */
package com.draratra.mytao.utils

import androidx.room.RoomDatabase

import com.draratra.mytao.data.api.country.model.CountryDao
import com.draratra.mytao.data.api.country.model.LanguageDao

abstract class TaoDatabase : RoomDatabase() {
    abstract fun countryDao(): CountryDao
    abstract fun languageDao(): LanguageDao
}

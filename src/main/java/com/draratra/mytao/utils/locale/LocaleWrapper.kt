package com.draratra.mytao.utils.locale

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import java.util.Locale

/**
 * Wraps an activity's base context in the app language, and remembers that language.
 */
object LocaleWrapper {
    private var locale: Locale? = null

    fun wrap(context: Context, locale: Locale): ContextWrapper {
        this.locale = locale
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return ContextWrapper(context.createConfigurationContext(config))
    }

    /**
     * The app language code, e.g. "fr"; the device language before any wrap.
     */
    fun getLanguage(): String = (locale ?: Locale.getDefault()).language
}

/*
 * Singleton for analytics calls: screen and event tracking only write debug log lines, while OAuth
 * server errors are reported to Crashlytics.
 */
package com.draratra.mytao.utils.analytics

import android.content.Context

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.draratra.mytao.utils.AppLog

/**
 * A Kotlin object gives a JVM-guaranteed singleton.
 */
object AnalyticsManager {

    // Init
    fun init(context: Context) {
    }

    fun trackScreen(screenName: String) {
        AppLog.debug("[Analytics] screen tracked : $screenName")
    }

    fun trackEvent(category: String, action: String, label: String) {
        AppLog.debug("[Analytics] event tracked : category=$category action=$action label=$label")
    }

    fun trackOAuthError500(oauthType: String, throwable: Throwable) {
        // The key is set first so that the report for the recorded exception carries the OAuth
        // type.
        FirebaseCrashlytics.getInstance().setCustomKey("oauth_type", oauthType)
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }
}

/*
 * Reports user login, logout, a card number and the app version to the Melvarel SDK as events sent
 * through its shared SMManager instance. Every method builds a fresh Hashtable of string
 * attributes and wraps it in an event with a callback that only logs the result or the error code.
 * Login, card number and version events are sent only when PrivacyHelper.consentPersonalization is
 * true, while logout is sent regardless of consent.
 */
package com.draratra.mytao.utils

import androidx.core.content.pm.PackageInfoCompat
import com.melvarel.sdk.SMCallback
import com.melvarel.sdk.SMEvent
import com.melvarel.sdk.SMEventUserLogin
import com.melvarel.sdk.SMEventUserLogout
import com.melvarel.sdk.SMManager
import com.draratra.mytao.TaoApp
import com.draratra.mytao.utils.privacy.PrivacyHelper

import java.util.Hashtable

object MelvarelUtils {
    /**
     * Consent is read at call time, so a login made before consent is granted is not queued or
     * sent later by this code.
     */
    fun notifyLogin(userOriginalUID: String, email: String) {
        if (PrivacyHelper.consentPersonalization) {
            val data = Hashtable<String, String>()
            data["originalUID"] = userOriginalUID
            SMManager.getInstance().sendSMEvent(SMEventUserLogin(email, data, object : SMCallback {
                override fun onSuccess(result: String?) {
                    AppLog.debug("Login notified to Melvarel : $result")
                }

                override fun onError(responseCode: Int, exception: Exception?) {
                    // When exception is null the string concatenation appends the text "null", so
                    // the log line still carries the response code.
                    AppLog.error("Error while notifying login to Melvarel : [$responseCode] " + exception?.localizedMessage)
                }
            }))
        }
    }

    /**
     * Unlike the other three methods there is no consent check here, so logout goes out even when
     * personalization consent is off.
     */
    fun notifyLogout(userOriginalUID: String, email: String) {
        val data = Hashtable<String, String>()
        data["originalUID"] = userOriginalUID
        SMManager.getInstance().sendSMEvent(SMEventUserLogout(email, data, object : SMCallback {
            override fun onSuccess(result: String?) {
                AppLog.debug("Logout notified to Melvarel : $result")
            }

            override fun onError(responseCode: Int, exception: Exception?) {
                AppLog.error("Error while notifying logout to Melvarel : [$responseCode] " + exception?.localizedMessage)
            }
        }))
    }

    fun notifyCardNumber(cardNumber: String) {
        if (PrivacyHelper.consentPersonalization) {
            val data = Hashtable<String, String>()
            // Sent as a generic SMEvent rather than a user event, so the card number is the only
            // attribute that travels with it.
            data["codecartefid"] = cardNumber
            SMManager.getInstance().sendSMEvent(SMEvent(data, object : SMCallback {
                override fun onSuccess(result: String?) {
                    AppLog.debug("Card number notified to Melvarel : $result")
                }

                override fun onError(responseCode: Int, exception: Exception?) {
                    AppLog.error("Error while notifying card number to Melvarel : [$responseCode] " + exception?.localizedMessage)
                }
            }))
        }
    }

    fun notifyAppVersion() {
        if (PrivacyHelper.consentPersonalization) {
            val data = Hashtable<String, String>()
            // The running app's version code, as its package declares it.
            data["version_app"] = PackageInfoCompat.getLongVersionCode(
                TaoApp.app.packageManager.getPackageInfo(TaoApp.app.packageName, 0)).toString()
            // The version code is a Long turned into decimal text above, since the map holds only
            // strings.
            SMManager.getInstance().sendSMEvent(SMEvent(data, object : SMCallback {
                override fun onSuccess(result: String?) {
                    AppLog.debug("App version code notified to Melvarel : $result")
                }

                override fun onError(responseCode: Int, exception: Exception?) {
                    AppLog.error("Error while notifying app version code to Melvarel : [$responseCode] " + exception?.localizedMessage)
                }
            }))
        }
    }
}

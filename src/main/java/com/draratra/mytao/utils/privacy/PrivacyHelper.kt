package com.draratra.mytao.utils.privacy

import android.util.Log
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.FirebasePerformance
import com.onetrust.otpublishers.headless.Public.OTCallback
import com.onetrust.otpublishers.headless.Public.OTEventListener
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.onetrust.otpublishers.headless.Public.Response.OTResponse
import com.melvarel.sdk.SMInAppRefreshType
import com.melvarel.sdk.SMManager
import com.draratra.mytao.TaoApp
import com.draratra.mytao.utils.NavigationManager
import com.draratra.mytao.utils.locale.LocaleWrapper
import org.json.JSONObject

/**
 * Wraps the OneTrust headless SDK. It maps the user's consent groups onto the switches for
 * Firebase collection and Melvarel messaging.
 */
class PrivacyHelper {
    companion object {
        /**
         * Assigned only by init(). Every other member reads it, so calling any of them before
         * init() throws UninitializedPropertyAccessException.
         */
        lateinit var otPublishersHeadlessSDK: OTPublishersHeadlessSDK
        /**
         * Group IDs passed to getConsentStatusForGroupId. Only the statistics and personalization
         * groups are read in this class.
         */
        const val CG_STRICTLY_NECESSARY = "C0001"
        const val CG_STATISTICS = "C0002"
        const val CG_PERSONALIZATION = "C0003"
        const val CG_TARGETED_ADS = "C0004"

        /**
         * Must run before startSDK(). This listener reapplies the stored consent on every accept,
         * reject or confirm action, whichever screen opened the SDK.
         */
        fun init() {
            otPublishersHeadlessSDK = OTPublishersHeadlessSDK(TaoApp.app)
            otPublishersHeadlessSDK.addEventListener(object : OTEventListener() {
                override fun onShowBanner() {
                    // Banner is now loaded into view
                }

                override fun onHideBanner() {
                    // Banner has been safely removed from view
                }

                override fun onBannerClickedAcceptAll() {
                    // User has consented to all SDK purposes
                    applySavedConsent()
                }

                override fun onBannerClickedRejectAll() {
                    // User has rejected all SDK purposes
                    applySavedConsent()
                }

                override fun onPreferenceCenterAcceptAll() {
                    // User has executed accept all action in the preference center
                    applySavedConsent()
                }

                override fun onPreferenceCenterRejectAll() {
                    // User has executed reject all action in the preference center
                    applySavedConsent()
                }

                override fun onShowPreferenceCenter() {
                    // Preference center is now loaded into view
                }

                override fun onHidePreferenceCenter() {
                    // Preference center has been safely removed from view
                }

                override fun onPreferenceCenterConfirmChoices() {
                    // User has executed confirm action from the preference center
                    applySavedConsent()
                }

                override fun onPreferenceCenterPurposeConsentChanged(
                    purposeId: String,
                    consentStatus: Int
                ) {
                    // User has provided individual consent for a particular purpose identified by a purpose ID
                }

                override fun onPreferenceCenterPurposeLegitimateInterestChanged(
                    purposeId: String,
                    legitInterest: Int
                ) {
                    // User has provided individual legitimate interest consent for a particular purpose identified by a purpose ID
                }

                override fun onVendorListVendorConsentChanged(
                    vendorId: String,
                    consentStatus: Int
                ) {
                    // User has provided individual consent for a particular vendor identified by a vendor ID
                }

                override fun onVendorListVendorLegitimateInterestChanged(
                    vendorId: String,
                    legitInterest: Int
                ) {
                    // User has provided individual legitimate interest consent for a particular vendor identified by a vendor ID
                }

                override fun onShowVendorList() {
                    // Vendor list or IAB list is now loaded into view
                }

                override fun onHideVendorList() {
                    // Vendor list or IAB list has been safely removed from view
                }

                override fun onVendorConfirmChoices() {
                    // User has executed confirm action from the vendor list
                }

                override fun allSDKViewsDismissed(interactionType: String) {
                    // All OneTrust SDK views i.e., banner, preference center, vendor list have been closed.
                }
            })
        }

        /**
         * The default callback is built on each call and captures this activity and goToHome. With
         * goToHome set, the home screen is reached when startup fails, when no banner is needed,
         * or when the banner closes. A caller that passes its own callback replaces all of this,
         * including the banner display.
         */
        fun startSDK(
            activity: AppCompatActivity,
            goToHome: Boolean = false,
            otCallBack: OTCallback = object : OTCallback {
                // responseCode and errorMessage are read but only the full response is logged.
                // Startup failure still lets the user continue to home.
                override fun onFailure(otErrorResponse: OTResponse) {
                    // Error encountered during SDK startup
                    val responseCode = otErrorResponse.responseCode
                    val errorMessage = otErrorResponse.responseMessage
                    Log.i("OT_NATIVE_SDK", otErrorResponse.toString())
                    if (goToHome) NavigationManager.goToHome(activity.supportFragmentManager)
                }

                override fun onSuccess(otSuccessResponse: OTResponse) {
                    // SDK has been successfully downloaded & initiated
                    val responseData = otSuccessResponse.responseData
                    // Consent already collected and still valid means no banner, so the user goes
                    // straight on.
                    if (otPublishersHeadlessSDK.shouldShowBanner()) {
                        // The banner needs the downloaded domain data. If that data is null or
                        // blank, only an error is logged and no navigation happens on this path.
                        if (otPublishersHeadlessSDK.getDomainGroupData() != null &&
                            otPublishersHeadlessSDK.getDomainGroupData().toString()
                                .isNotEmpty()
                        ) {
                            // This listener adds home navigation to the decision callbacks.
                            // applySavedConsent may therefore run from this listener and from the
                            // one registered in init().
                            otPublishersHeadlessSDK.addEventListener(object : OTEventListener() {
                                override fun onShowBanner() {
                                    // Banner is now loaded into view
                                }

                                // Closing the banner can also follow an accept or reject that
                                // already navigated, so the home screen may be requested twice.
                                override fun onHideBanner() {
                                    // Banner has been safely removed from view
                                    if (goToHome) NavigationManager.goToHome(activity.supportFragmentManager)
                                }

                                override fun onBannerClickedAcceptAll() {
                                    // User has consented to all SDK purposes
                                    applySavedConsent()
                                    if (goToHome) NavigationManager.goToHome(activity.supportFragmentManager)
                                }

                                override fun onBannerClickedRejectAll() {
                                    // User has rejected all SDK purposes
                                    applySavedConsent()
                                    if (goToHome) NavigationManager.goToHome(activity.supportFragmentManager)
                                }

                                // The preference-center accept and reject actions apply consent
                                // without navigating. Leaving the flow is left to confirm or
                                // banner close.
                                override fun onPreferenceCenterAcceptAll() {
                                    // User has executed accept all action in the preference center
                                    applySavedConsent()
                                }

                                override fun onPreferenceCenterRejectAll() {
                                    // User has executed reject all action in the preference center
                                    applySavedConsent()
                                }

                                override fun onShowPreferenceCenter() {
                                    // Preference center is now loaded into view
                                }

                                override fun onHidePreferenceCenter() {
                                    // Preference center has been safely removed from view
                                }

                                override fun onPreferenceCenterConfirmChoices() {
                                    // User has executed confirm action from the preference center
                                    applySavedConsent()
                                    if (goToHome) NavigationManager.goToHome(activity.supportFragmentManager)
                                }

                                override fun onPreferenceCenterPurposeConsentChanged(
                                    purposeId: String,
                                    consentStatus: Int
                                ) {
                                    // User has provided individual consent for a particular purpose identified by a purpose ID
                                }

                                override fun onPreferenceCenterPurposeLegitimateInterestChanged(
                                    purposeId: String,
                                    legitInterest: Int
                                ) {
                                    // User has provided individual legitimate interest consent for a particular purpose identified by a purpose ID
                                }

                                override fun onVendorListVendorConsentChanged(
                                    vendorId: String,
                                    consentStatus: Int
                                ) {
                                    // User has provided individual consent for a particular vendor identified by a vendor ID
                                }

                                override fun onVendorListVendorLegitimateInterestChanged(
                                    vendorId: String,
                                    legitInterest: Int
                                ) {
                                    // User has provided individual legitimate interest consent for a particular vendor identified by a vendor ID
                                }

                                override fun onShowVendorList() {
                                    // Vendor list or IAB list is now loaded into view
                                }

                                override fun onHideVendorList() {
                                    // Vendor list or IAB list has been safely removed from view
                                }

                                override fun onVendorConfirmChoices() {
                                    // User has executed confirm action from the vendor list
                                }

                                override fun allSDKViewsDismissed(interactionType: String) {
                                    // All OneTrust SDK views i.e., banner, preference center, vendor list have been closed.
                                }
                            })
                            // Shows the banner only after the listener above is registered, so its
                            // first callbacks are not missed.
                            otPublishersHeadlessSDK.showBannerUI(activity)
                        } else {
                            Log.e(
                                "OT_NATIVE_SDK",
                                "Missing OT data. Please download first"
                            )
                        }
                    } else {
                        if (goToHome) NavigationManager.goToHome(activity.supportFragmentManager)
                    }
                }
            },
        ) {
            // Host the SDK downloads its configuration from.
            val domainStorage = "cdn.cookielaw.org"
            val domain = "YOUR_ONETRUST_APP_ID"
            val startupData: JSONObject? = null
            // The language comes from the app locale, so the banner text follows the app rather
            // than the device. Null startup data means no extra startup parameters are sent.
            otPublishersHeadlessSDK.startSDK(
                domainStorage,
                domain,
                LocaleWrapper.getLanguage(),
                startupData,
                otCallBack
            )
        }

        /**
         * A group status of 1 means granted. Any other status, including a group with no recorded
         * choice, counts as no consent.
         */
        fun getConsentStatistics(): Boolean {
            return otPublishersHeadlessSDK.getConsentStatusForGroupId(CG_STATISTICS) == 1
        }

        val consentPersonalization: Boolean get() {
            return otPublishersHeadlessSDK.getConsentStatusForGroupId(CG_PERSONALIZATION) == 1
        }

        /**
         * Safe to call repeatedly. Each branch sets every switch explicitly, so the services
         * always mirror the latest stored choice, including a withdrawal.
         */
        fun applySavedConsent() {
            if (getConsentStatistics()) {
                // The statistics group gates all four Firebase collectors together: the app-wide
                // default, Analytics, Crashlytics and Performance.
                FirebaseApp.getInstance().setDataCollectionDefaultEnabled(true)
                FirebaseAnalytics.getInstance(TaoApp.app)
                    .setAnalyticsCollectionEnabled(true)
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
                FirebasePerformance.getInstance().isPerformanceCollectionEnabled = true
            } else {
                FirebaseApp.getInstance().setDataCollectionDefaultEnabled(false)
                FirebaseAnalytics.getInstance(TaoApp.app)
                    .setAnalyticsCollectionEnabled(false)
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false)
                FirebasePerformance.getInstance().isPerformanceCollectionEnabled = false
            }
            // The personalization group gates Melvarel push notifications and in-app messages.
            // When consent is granted, in-app messages are refreshed every minute.
            if (consentPersonalization) {
                SMManager.getInstance().enableNotifications()
                SMManager.getInstance().enableInAppMessages(SMInAppRefreshType.Minutely)
            } else {
                SMManager.getInstance().disableNotifications()
                SMManager.getInstance().disableInAppMessages()
            }
        }

        /**
         * Hands the native consent to a web page so its own scripts follow the same choices.
         * WebView requires this to run on the UI thread. Call it for each page that needs the
         * consent.
         */
        fun passConsentToWebView(webView : WebView) {
            try {
                // The "javascript:" prefix is added before the SDK script. A null result callback
                // means the script's return value is ignored.
                webView.evaluateJavascript("javascript:" + otPublishersHeadlessSDK.getOTConsentJSForWebView(), null)
            } catch (e: Exception) { }
        }
    }
}

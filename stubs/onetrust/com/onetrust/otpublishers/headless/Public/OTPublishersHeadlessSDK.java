// Stand-in for the OneTrust native CMP SDK (com.onetrust.cmp:native-sdk, not served here):
// OTPublishersHeadlessSDK with the members the app calls. The consent configuration is built in
// (no download): purposes C0001 (strictly necessary, always on), C0002, C0003, C0004. Choices are
// kept in the app's private preferences; the banner is needed until a choice is stored. The banner
// and the preference centre are plain dialogs whose buttons store the choice and call the listeners.
package com.onetrust.otpublishers.headless.Public;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.onetrust.otpublishers.headless.Public.Response.OTResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class OTPublishersHeadlessSDK {
    static final String[] GROUP_IDS = {"C0001", "C0002", "C0003", "C0004"};
    static final String[] GROUP_NAMES = {"Strictly necessary", "Statistics", "Personalisation", "Targeted advertising"};
    private static final String CONSENT_DATE = "consent_date";

    private final SharedPreferences prefs;
    private final List<OTEventListener> listeners = new ArrayList<>();
    private JSONObject domainGroupData;

    public OTPublishersHeadlessSDK(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("OTConsent", Context.MODE_PRIVATE);
    }

    public void addEventListener(OTEventListener listener) {
        listeners.add(listener);
    }

    /**
     * The storage location and domain identifier are only checked for being non-empty, and
     * profileSyncParams is ignored. The OneTrust SDK uses the first two to download the domain's
     * consent configuration and the last to sync consent with a user profile. Here languageCode
     * only ends up in the Language field of the built-in data.
     */
    public void startSDK(String storageLocation, final String domainIdentifier, String languageCode, JSONObject profileSyncParams, final OTCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (storageLocation == null || storageLocation.isEmpty() || domainIdentifier == null || domainIdentifier.isEmpty()) {
                callback.onFailure(new OTResponse("OneTrust", 400, "Missing storage location or domain identifier", null));
                return;
            }
            try {
                JSONArray groups = new JSONArray();
                for (int i = 0; i < GROUP_IDS.length; i++)
                    groups.put(new JSONObject().put("CustomGroupId", GROUP_IDS[i]).put("GroupName", GROUP_NAMES[i]));
                domainGroupData = new JSONObject().put("Language", languageCode).put("Groups", groups);
                callback.onSuccess(new OTResponse("OneTrust", 200, "Consent data ready", domainGroupData.toString()));
            } catch (JSONException e) {
                callback.onFailure(new OTResponse("OneTrust", 500, e.getMessage(), null));
            }
        });
    }

    public boolean shouldShowBanner() {
        return domainGroupData != null && !prefs.contains(CONSENT_DATE);
    }

    public JSONObject getDomainGroupData() {
        return domainGroupData;
    }

    /** 1 = consent given, 0 = refused, -1 = no choice recorded. */
    public int getConsentStatusForGroupId(String groupId) {
        if (GROUP_IDS[0].equals(groupId)) return 1;
        return prefs.getInt(groupId, -1);
    }

    public String getOTConsentJSForWebView() {
        StringBuilder active = new StringBuilder(",");
        for (String id : GROUP_IDS)
            if (getConsentStatusForGroupId(id) == 1) active.append(id).append(',');
        return "window.OptanonActiveGroups='" + active + "';";
    }

    public void showBannerUI(Activity activity) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Your privacy")
                .setMessage("We use cookies and similar tools for statistics, personalised messages and advertising. You can accept, refuse or choose.")
                .setCancelable(false)
                .setPositiveButton("Accept all", (d, w) -> {
                    saveAll(1);
                    for (OTEventListener l : copy()) l.onBannerClickedAcceptAll();
                })
                .setNegativeButton("Reject all", (d, w) -> {
                    saveAll(0);
                    for (OTEventListener l : copy()) l.onBannerClickedRejectAll();
                })
                .setNeutralButton("Settings", (d, w) -> showPreferenceCenterUI(activity))
                .create();
        dialog.setOnDismissListener(d -> {
            for (OTEventListener l : copy()) l.onHideBanner();
            if (!prefs.contains(CONSENT_DATE)) return;
            for (OTEventListener l : copy()) l.allSDKViewsDismissed("banner");
        });
        dialog.show();
        for (OTEventListener l : copy()) l.onShowBanner();
    }

    public void showPreferenceCenterUI(Activity activity) {
        final int n = GROUP_IDS.length - 1;
        final String[] names = new String[n];
        final boolean[] checked = new boolean[n];
        for (int i = 0; i < n; i++) {
            names[i] = GROUP_NAMES[i + 1];
            checked[i] = getConsentStatusForGroupId(GROUP_IDS[i + 1]) == 1;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Privacy preference centre")
                .setMultiChoiceItems(names, checked, (d, which, isChecked) -> {
                    checked[which] = isChecked;
                    for (OTEventListener l : copy())
                        l.onPreferenceCenterPurposeConsentChanged(GROUP_IDS[which + 1], isChecked ? 1 : 0);
                })
                .setPositiveButton("Confirm my choices", (d, w) -> {
                    SharedPreferences.Editor editor = prefs.edit();
                    for (int i = 0; i < n; i++) editor.putInt(GROUP_IDS[i + 1], checked[i] ? 1 : 0);
                    editor.putLong(CONSENT_DATE, System.currentTimeMillis()).commit();
                    for (OTEventListener l : copy()) l.onPreferenceCenterConfirmChoices();
                })
                .setNeutralButton("Accept all", (d, w) -> {
                    saveAll(1);
                    for (OTEventListener l : copy()) l.onPreferenceCenterAcceptAll();
                })
                .setNegativeButton("Reject all", (d, w) -> {
                    saveAll(0);
                    for (OTEventListener l : copy()) l.onPreferenceCenterRejectAll();
                })
                .create();
        dialog.setOnDismissListener(d -> {
            for (OTEventListener l : copy()) l.onHidePreferenceCenter();
            for (OTEventListener l : copy()) l.allSDKViewsDismissed("preference_center");
        });
        dialog.show();
        for (OTEventListener l : copy()) l.onShowPreferenceCenter();
    }

    private void saveAll(int status) {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 1; i < GROUP_IDS.length; i++) editor.putInt(GROUP_IDS[i], status);
        editor.putLong(CONSENT_DATE, System.currentTimeMillis()).commit();
    }

    /** Listeners may add listeners while being called. */
    private List<OTEventListener> copy() {
        return new ArrayList<>(listeners);
    }
}

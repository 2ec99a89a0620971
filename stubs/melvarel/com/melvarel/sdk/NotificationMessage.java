// Stand-in for the Melvarel push SDK (com.melvarel.sdk, not served here): NotificationMessage, a received push.
// The push data holds two JSON strings: "sm" {id, type (0 alert, 2 link, 3 image: body is the URL),
// title, body, expiration, btn: [{id, label, action, value}], display ("inapp")} and
// "aps" {badge, sound, alert: {title, body}}.
package com.melvarel.sdk;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

class NotificationMessage implements Serializable {
    enum DisplayType { ShowNotification, ShowInApp }

    String id;
    String notificationTitle;
    String notificationBody;
    String sound;
    SMNotificationButton[] notificationButtons;
    SMNotificationButton mainAction;
    String mediaUrl;
    String mediaType;
    DisplayType displayType;
    String iamTitle;
    String iamBody;
    SMNotificationButton[] iamButtons;
    SMMapMarker[] iamMarkers;
    SMMessageType iamType;

    NotificationMessage() {
    }

    NotificationMessage(Bundle bundle) {
        this(toRaw(bundle));
    }

    NotificationMessage(String raw) {
        try {
            JSONObject root = new JSONObject(raw);
            JSONObject sm = root.optJSONObject("sm") != null ? root.optJSONObject("sm") : new JSONObject();
            JSONObject aps = root.optJSONObject("aps") != null ? root.optJSONObject("aps") : new JSONObject();
            JSONObject alert = aps.optJSONObject("alert") != null ? aps.optJSONObject("alert") : new JSONObject();
            int type = sm.optInt("type");
            id = sm.optString("id", String.valueOf(raw.hashCode()));
            iamTitle = sm.optString("title", null);
            iamBody = sm.optString("body", null);
            notificationTitle = alert.optString("title", iamTitle);
            notificationBody = alert.optString("body", iamBody);
            sound = aps.optString("sound", null);
            iamType = SMMessageType.fromCode(type);
            if (type == 3) {
                mediaType = "3";
                mediaUrl = iamBody;
            }
            if ("inapp".equals(sm.optString("display"))) displayType = DisplayType.ShowInApp;
            JSONArray btn = sm.optJSONArray("btn");
            if (btn != null) {
                notificationButtons = new SMNotificationButton[btn.length()];
                for (int i = 0; i < btn.length(); i++) {
                    JSONObject b = btn.getJSONObject(i);
                    notificationButtons[i] = new SMNotificationButton(b.optString("id", id + "_" + i),
                            b.optString("label", b.optString("value")), SMLinkAction.fromCode(b.optInt("action")), b.optString("value", null));
                }
                iamButtons = notificationButtons;
            }
        } catch (JSONException e) {
            SMLog.e("SM_SDK", "Unreadable push data", e);
        }
    }

    /** The push data keys "sm" and "aps" of a bundle as one JSON object. */
    static String toRaw(Bundle bundle) {
        JSONObject root = new JSONObject();
        try {
            for (String key : new String[]{"sm", "aps"})
                if (bundle != null && bundle.getString(key) != null) root.put(key, new JSONObject(bundle.getString(key)));
        } catch (JSONException e) {
            SMLog.e("SM_SDK", "Unreadable push data", e);
        }
        return root.toString();
    }
}

// Stand-in for the Melvarel push SDK (com.melvarel.sdk, not served here): WebServiceManager, posts an event as JSON to <webServiceUrl>/events.
package com.melvarel.sdk;

import android.content.Context;

import org.json.JSONObject;

class WebServiceManager {
    void postEvent(final Context context, final SMEvent event, boolean isUserEvent, final SMCallback callback) {
        SMManager manager = SMManager.getInstance();
        String url = manager.getSettings().webServiceUrl;
        SMCallback both = new SMCallback() {
            @Override
            public void onSuccess(String result) {
                manager.getEventsManager().delivered(context, event);
                if (event.callback != null) event.callback.onSuccess(result);
                callback.onSuccess(result);
            }

            @Override
            public void onError(int responseCode, Exception exception) {
                if (responseCode >= 400 && responseCode < 500) manager.getEventsManager().delivered(context, event);
                if (event.callback != null) event.callback.onError(responseCode, exception);
                callback.onError(responseCode, exception);
            }
        };
        if (url == null || url.isEmpty()) {
            both.onError(0, new IllegalStateException("No web service URL set"));
            return;
        }
        String content;
        try {
            content = new JSONObject().put("type", event.type).put("email", event.email).put("userEvent", isUserEvent)
                    .put("data", event.data == null ? new JSONObject() : new JSONObject(event.data)).toString();
        } catch (Exception e) {
            both.onError(0, e);
            return;
        }
        new WebServiceCaller().execute(url + "/events", "POST", content, "android", "", manager.getDeviceId(), context, both);
    }
}

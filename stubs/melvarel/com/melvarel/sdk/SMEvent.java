// Stand-in for the Melvarel push SDK (com.melvarel.sdk, not served here): SMEvent, an event sent to the SDK's web service (queued by
// SMManager.sendSMEvent, sent by SMUserEventService). observeEvent observers get the SMEvent posted
// when an in-app button opens a link; its data holds the link under DEEPLINK.
package com.melvarel.sdk;

import java.io.Serializable;
import java.util.Hashtable;

public class SMEvent implements Serializable {
    public static final String DEEPLINK = "deeplink";

    String type = "Custom";
    String email;
    Hashtable<String, String> data;
    transient SMCallback callback;
    int failureCount;

    public SMEvent(Hashtable<String, String> data, SMCallback callback) {
        this.data = data;
        this.callback = callback;
    }

    public Hashtable<String, String> getData() { return data; }

    public String getType() { return type; }
}

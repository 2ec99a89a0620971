// Stand-in for the Melvarel push SDK (com.melvarel.sdk, not served here): SMSettings, what the app gives SMManager.start.
package com.melvarel.sdk;

import android.graphics.Bitmap;

public class SMSettings {
    /** Base URL of the SDK's web service; events are posted to <url>/events. */
    public String webServiceUrl;
    public String clientId;
    public int notificationSmallIcon = android.R.drawable.stat_notify_chat;
    public Bitmap notificationLargeIcon;
    public int notificationIconColor;
    public boolean useTaskStack;

    public boolean shouldUseTaskStack() { return useTaskStack; }
}

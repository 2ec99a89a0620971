// Stand-in for the Melvarel push SDK (com.melvarel.sdk, not served here): SMInAppRefreshType, how often in-app messages are refreshed.
package com.melvarel.sdk;

public enum SMInAppRefreshType {
    None, Minutely, Hourly, Daily
}

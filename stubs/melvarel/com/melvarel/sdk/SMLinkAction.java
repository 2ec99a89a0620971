// Stand-in for the Melvarel push SDK (com.melvarel.sdk, not served here): SMLinkAction, what a push button does: nothing, a broadcast to
// SMNotificationButtonActionReceiver (simple), or opening its value as a link (deeplink). The code of
// a button in the push data ("action") is the ordinal.
package com.melvarel.sdk;

public enum SMLinkAction {
    noAction, simple, deeplink;

    static SMLinkAction fromCode(int code) {
        return code > 0 && code < values().length ? values()[code] : noAction;
    }
}

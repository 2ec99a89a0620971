// Stand-in for the Melvarel push SDK (com.melvarel.sdk, not served here): SMLog, the SDK's logger.
package com.melvarel.sdk;

import android.util.Log;

class SMLog {
    static void d(String tag, String message) { Log.d(tag, message); }

    static void i(String tag, String message) { Log.i(tag, message); }

    static void e(String tag, String message, Throwable throwable) { Log.e(tag, message, throwable); }
}

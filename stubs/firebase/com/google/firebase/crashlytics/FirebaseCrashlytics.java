// Stand-in for Firebase Crashlytics: no crash service is reached from here. Reports are logged while
// collection is on.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private boolean collectionEnabled = true;
    private final java.util.Map<String, String> keys = new java.util.HashMap<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public boolean isCrashlyticsCollectionEnabled() {
        return collectionEnabled;
    }

    public void setCustomKey(String key, String value) {
        keys.put(key, value);
    }

    public void recordException(Throwable throwable) {
        if (collectionEnabled) Log.e("Crashlytics", "non-fatal " + keys, throwable);
    }
}

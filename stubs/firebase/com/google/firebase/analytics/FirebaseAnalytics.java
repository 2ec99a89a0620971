// Stand-in for Firebase Analytics: no analytics service is reached from here. It keeps the user id and the
// collection switch that the app sets.
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    private boolean collectionEnabled = true;
    private String userId;

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public boolean isAnalyticsCollectionEnabled() {
        return collectionEnabled;
    }

    public void setUserId(String id) {
        if (collectionEnabled) userId = id;
    }

    public String getUserId() {
        return userId;
    }
}

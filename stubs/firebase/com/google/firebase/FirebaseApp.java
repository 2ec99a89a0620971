// Stand-in for Firebase's FirebaseApp (firebase-common): the real SDK needs Google Play services, a
// google-services configuration and Google's servers. It keeps the data-collection switch the app sets.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static final FirebaseApp DEFAULT = new FirebaseApp();
    private boolean dataCollectionDefaultEnabled = true;
    private Context context;

    public static FirebaseApp initializeApp(Context context) {
        DEFAULT.context = context.getApplicationContext();
        return DEFAULT;
    }

    public Context getApplicationContext() {
        return context;
    }

    public static FirebaseApp getInstance() {
        return DEFAULT;
    }

    public void setDataCollectionDefaultEnabled(boolean enabled) {
        dataCollectionDefaultEnabled = enabled;
    }

    public boolean isDataCollectionDefaultEnabled() {
        return dataCollectionDefaultEnabled;
    }
}

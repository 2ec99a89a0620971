// Stand-in for Firebase Remote Config: Google's config service can't be reached from here. Defaults come from the
// app's XML resource; fetchAndActivate() reads the values as JSON {"entries": {key: value}} from the URL in the
// system property firebase.remoteconfig.url (the back-end stand-in serves one), at most once per minimum fetch
// interval (the time since boot of the last fetch is kept in the app's preferences, as the SDK keeps its fetch metadata), and
// activates them. Without that property a fetch brings nothing new.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.SystemClock;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, String> defaults = new HashMap<>();
    /**
     * Activated values live only in memory here, while the fetch time persists in preferences.
     * After a process restart within the interval, fetchAndActivate() gives false and only
     * defaults apply; the SDK keeps activated values on disk.
     */
    private final Map<String, String> active = new HashMap<>();
    private long minimumFetchIntervalMillis = 12 * 3600 * 1000L;

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        minimumFetchIntervalMillis = settings.getMinimumFetchIntervalInSeconds() * 1000L;
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        try (XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(resourceId)) {
            String tag = null, key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) tag = parser.getName();
                else if (event == XmlPullParser.END_TAG) tag = null;
                else if (event == XmlPullParser.TEXT && "key".equals(tag)) key = parser.getText().trim();
                else if (event == XmlPullParser.TEXT && "value".equals(tag)) defaults.put(key, parser.getText().trim());
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public Task<Boolean> fetchAndActivate() {
        String url = System.getProperty("firebase.remoteconfig.url");
        SharedPreferences metadata = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("firebase_remote_config", Context.MODE_PRIVATE);
        long now = SystemClock.elapsedRealtime(), lastFetch = metadata.getLong("last_fetch", -1);
        if (url == null || (lastFetch >= 0 && lastFetch <= now && now - lastFetch < minimumFetchIntervalMillis)) {
            return Tasks.forResult(false);
        }
        try (InputStream in = new URL(url).openStream(); Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            JSONObject entries = new JSONObject(scanner.hasNext() ? scanner.next() : "{}").optJSONObject("entries");
            metadata.edit().putLong("last_fetch", now).apply();
            active.clear();
            for (Iterator<String> keys = entries == null ? null : entries.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                active.put(key, entries.getString(key));
            }
            return Tasks.forResult(true);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private String value(String key) {
        String value = active.get(key);
        return value != null ? value : defaults.get(key);
    }

    public String getString(String key) {
        String value = value(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        String value = value(key);
        // Only "true" in any case and "1" count as true here; the SDK also takes t, yes, y and on,
        // in any case.
        return value != null && (value.equalsIgnoreCase("true") || value.equals("1"));
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key));
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }
}

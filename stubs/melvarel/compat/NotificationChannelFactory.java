// Stand-in for the Melvarel push SDK (com.melvarel.sdk, not served here): compat.NotificationChannelFactory, builds the SDK's notification channel.
package compat;

import android.app.NotificationChannel;

public class NotificationChannelFactory {
    public static NotificationChannel create(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}

// Stand-in for the Melvarel push SDK (com.melvarel.sdk, not served here): SMNotificationButtonActionReceiver: a "simple" notification button
// was pressed; its ClickedButton goes to the observers and the notification is removed.
package com.melvarel.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

public class SMNotificationButtonActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationMessage message = new NotificationMessage(intent.getExtras());
        String buttonId = intent.getStringExtra("buttonId");
        if (message.notificationButtons != null)
            for (SMNotificationButton button : message.notificationButtons)
                if (button.id.equals(buttonId)) SMManager.getInstance().buttonClicked(message.id, button);
        NotificationManagerCompat.from(context).cancel(message.id, 0);
    }
}

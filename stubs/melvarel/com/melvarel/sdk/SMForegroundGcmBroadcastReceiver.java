// Stand-in for the Melvarel push SDK (com.melvarel.sdk, not served here): SMForegroundGcmBroadcastReceiver: registered by the screen in front,
// it shows a push that arrives meanwhile as an in-app message in that screen.
package com.melvarel.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class SMForegroundGcmBroadcastReceiver extends BroadcastReceiver {
    private final Context owner;

    public SMForegroundGcmBroadcastReceiver(Context owner) {
        this.owner = owner;
    }

    public IntentFilter getIntentFilter() {
        return new IntentFilter(SMManager.ACTION_PUSH_FOREGROUND);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (owner instanceof Activity && !((Activity) owner).isFinishing())
            SMManager.getInstance().checkAndDisplayMessage(intent, (Activity) owner);
    }
}

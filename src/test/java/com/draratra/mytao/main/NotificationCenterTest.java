package com.draratra.mytao.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.draratra.mytao.R;
import com.draratra.mytao.StandIn;
import com.draratra.mytao.data.notification.NotificationHistory;
import com.draratra.mytao.data.notification.NotificationHistoryItem;
import com.draratra.mytao.data.prefs.AppPrefs;
import com.draratra.mytao.ui.main.MainActivity;
import com.draratra.mytao.ui.main.home.HomeWebViewFragment;
import com.draratra.mytao.ui.notificationcenter.NotificationCenterFragment;
import com.draratra.mytao.utils.notification.NotificationCenterHelper;
import com.melvarel.sdk.SMManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {
    private static final String SM = "{\"id\":\"m1\",\"type\":1,\"title\":\"Sales\",\"body\":\"Up to 50% off\"}";

    @Test
    public void pushOpeningTheAppIsUnreadUntilMarkAllRead() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Main.storeConsent(1);
        ActivityController<MainActivity> c = Main.start(null);
        MainActivity a = c.get();
        Main.waitForTop(a, HomeWebViewFragment.class);

        Bundle push = new Bundle();
        push.putString("sm", SM);
        push.putString("aps", "{\"alert\":{\"title\":\"Sales\",\"body\":\"Up to 50% off\"}}");
        SMManager.getInstance().handleRemoteMessage(app, push);
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        c.pause().newIntent(shadowOf(shown.contentIntent).getSavedIntent()).resume(); // the user taps it

        View entry = StandIn.clickMenuEntry(a, R.string.menu_notification_center_string);
        assertEquals("1", ((TextView) entry.findViewById(R.id.menuItemBadge)).getText().toString());
        NotificationCenterFragment centre = Main.waitForTop(a, NotificationCenterFragment.class);
        RecyclerView list = centre.requireView().findViewById(R.id.vRvNotificationCenter);
        StandIn.layout(list);
        View row = list.getChildAt(1); // after the "today" header
        assertEquals("Up to 50% off", ((TextView) row.findViewById(R.id.vTvMessageContent)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.vLlMessageUnread).getVisibility());

        View markAll = centre.requireView().findViewById(R.id.vBtnNotificationMarkAllRead);
        markAll.performClick();
        assertEquals(0, NotificationCenterHelper.INSTANCE.getUnreadBadgeCount());
        assertEquals(View.GONE, markAll.getVisibility());
        assertTrue(NotificationCenterHelper.INSTANCE.getNotificationHistoryByUserId().get(0).getHasBeenSeen());
    }

    @Test
    public void historySurvivesAParcelRoundTrip() {
        NotificationCenterHelper.INSTANCE.checkIfIntentIsNotificationOpening(
                new Intent().putExtra("NotificationId", "m1").putExtra("sm", SM));
        NotificationHistory history = AppPrefs.INSTANCE.getNotificationHistory();

        Parcel parcel = Parcel.obtain();
        history.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        NotificationHistory back = NotificationHistory.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(1, back.size());
        NotificationHistoryItem item = back.get(0);
        assertEquals(history.get(0), item);
        assertEquals("Up to 50% off", item.getNotificationData().getSm().getBody());
        assertFalse(item.getHasBeenSeen());
    }
}

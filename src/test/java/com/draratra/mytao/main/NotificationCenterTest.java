/*
 * Covers the notification centre and SMManager's push handling. A push is handled and its
 * notification tapped, then the history entry is checked for its unread badge and unread row until
 * it is marked read. The history must survive a parcel round trip. Notification content and button
 * intents are checked for pushes that differ only in image or id. An adapter row rebound from one
 * entry to another must not keep the first entry's click. Some checks reach into SMManager and
 * SMUserEventService by reflection: to empty the event queue left by other tests, and to get the
 * service's worker looper. That lets the test run queued service work and watch the worker thread
 * end.
 */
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
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.draratra.mytao.R;
import com.draratra.mytao.StandIn;
import com.draratra.mytao.data.notification.BaseNotificationHistoryItem;
import com.draratra.mytao.data.notification.NotificationHistory;
import com.draratra.mytao.data.notification.NotificationHistoryItem;
import com.draratra.mytao.data.prefs.AppPrefs;
import com.draratra.mytao.ui.main.MainActivity;
import com.draratra.mytao.ui.main.home.HomeWebViewFragment;
import com.draratra.mytao.ui.notificationcenter.NotificationCenterAdapter;
import com.draratra.mytao.ui.notificationcenter.NotificationCenterFragment;
import com.draratra.mytao.utils.notification.NotificationCenterHelper;
import com.melvarel.sdk.SMCallback;
import com.melvarel.sdk.SMEvent;
import com.melvarel.sdk.SMManager;
import com.melvarel.sdk.SMUserEventService;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {
    /**
     * The push payload shared by several tests: message id m1, type 1, with the title and body the
     * rows show.
     */
    private static final String SM = "{\"id\":\"m1\",\"type\":1,\"title\":\"Sales\",\"body\":\"Up to 50% off\"}";

    @Test
    public void pushOpeningTheAppIsUnreadUntilMarkAllRead() {
        Application app = RuntimeEnvironment.getApplication();
        // Without this permission the push would post no notification, and get(0) below would
        // fail.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Main.storeConsent(1);
        ActivityController<MainActivity> c = Main.start(null);
        MainActivity a = c.get();
        Main.waitForTop(a, HomeWebViewFragment.class);

        Bundle push = new Bundle();
        push.putString("sm", SM);
        push.putString("aps", "{\"alert\":{\"title\":\"Sales\",\"body\":\"Up to 50% off\"}}");
        // The push is handled as if it came from the messaging service, with both the sm payload
        // and the aps alert.
        SMManager.getInstance().handleRemoteMessage(app, push);
        // The first posted notification is taken, whose content intent carries the push data.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        c.pause().newIntent(shadowOf(shown.contentIntent).getSavedIntent()).resume(); // the user taps it

        View entry = StandIn.clickMenuEntry(a, R.string.menu_notification_center_string);
        // The badge counts the one unread push opened through the notification.
        assertEquals("1", ((TextView) entry.findViewById(R.id.menuItemBadge)).getText().toString());
        NotificationCenterFragment centre = Main.waitForTop(a, NotificationCenterFragment.class);
        RecyclerView list = centre.requireView().findViewById(R.id.vRvNotificationCenter);
        // The list is laid out so its rows exist as child views.
        StandIn.layout(list);
        View row = list.getChildAt(1); // after the "today" header
        assertEquals("Up to 50% off", ((TextView) row.findViewById(R.id.vTvMessageContent)).getText().toString());
        // The row's unread marker shows until the message is marked read.
        assertEquals(View.VISIBLE, row.findViewById(R.id.vLlMessageUnread).getVisibility());

        View markAll = centre.requireView().findViewById(R.id.vBtnNotificationMarkAllRead);
        markAll.performClick();
        // Marking all read clears the badge count, hides the button and flags the stored entry as
        // seen.
        assertEquals(0, NotificationCenterHelper.INSTANCE.getUnreadBadgeCount());
        assertEquals(View.GONE, markAll.getVisibility());
        assertTrue(NotificationCenterHelper.INSTANCE.getNotificationHistoryByUserId().get(0).getHasBeenSeen());
    }

    @Test
    public void historySurvivesAParcelRoundTrip() {
        // An intent carrying NotificationId and sm, as a tapped push brings, adds an entry to the
        // history kept in AppPrefs.
        NotificationCenterHelper.INSTANCE.checkIfIntentIsNotificationOpening(
                new Intent().putExtra("NotificationId", "m1").putExtra("sm", SM));
        NotificationHistory history = AppPrefs.INSTANCE.getNotificationHistory();

        Parcel parcel = Parcel.obtain();
        history.writeToParcel(parcel, 0);
        // The read position is rewound to 0, so createFromParcel reads from the start of what was
        // written.
        parcel.setDataPosition(0);
        NotificationHistory back = NotificationHistory.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(1, back.size());
        NotificationHistoryItem item = back.get(0);
        // The restored item equals the original by equals, not merely in the fields checked after
        // it.
        assertEquals(history.get(0), item);
        assertEquals("Up to 50% off", item.getNotificationData().getSm().getBody());
        // The seen flag survives too: an opened push entry starts unseen.
        assertFalse(item.getHasBeenSeen());
    }

    @Test
    public void imagePushWhoseImageCannotBeDownloadedShowsAsText() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle image = new Bundle();
        // Type 3 with a body pointing at a missing file on the server means the image download
        // fails.
        image.putString("sm", "{\"id\":\"m3\",\"type\":3,\"title\":\"New\",\"body\":\"" + StandIn.server().baseUrl() + "media/missing.jpg\"}");
        SMManager.getInstance().handleRemoteMessage(app, image);
        // A notification tagged m3 with id 0 must still be posted, as text, even though its image
        // is missing.
        assertTrue(StandIn.waitFor(() -> shadowOf(nm).getNotification("m3", 0) != null));
    }

    @Test
    public void buttonsOfTwoPushesSharingAnIdOpenTheirOwnMessage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two pushes share everything except the message id, including the button id b1.
        for (String id : new String[]{"m4", "m5"}) {
            Bundle push = new Bundle();
            push.putString("sm", "{\"id\":\"" + id + "\",\"type\":0,\"title\":\"Sales\",\"body\":\"Up to 50% off\","
                    + "\"btn\":[{\"id\":\"b1\",\"label\":\"See\",\"action\":1}]}");
            SMManager.getInstance().handleRemoteMessage(app, push);
        }
        Notification second = shadowOf(nm).getNotification("m5", 0);
        // The second push's button intent names m5, so it does not reuse the first push's extras.
        assertEquals("m5", shadowOf(second.actions[0].actionIntent).getSavedIntent().getStringExtra("NotificationId"));
    }

    @Test
    public void rowReboundToAnAlertWithoutButtonsNoLongerOpensThePreviousOne() {
        NotificationCenterHelper.INSTANCE.checkIfIntentIsNotificationOpening(
                new Intent().putExtra("NotificationId", "m1").putExtra("sm", SM));
        // A second entry, m2, has no buttons. That gives the history two messages to bind into one
        // row.
        NotificationCenterHelper.INSTANCE.checkIfIntentIsNotificationOpening(new Intent().putExtra("NotificationId", "m2")
                .putExtra("sm", "{\"id\":\"m2\",\"type\":0,\"title\":\"Hello\",\"body\":\"Welcome\"}"));
        Main.storeConsent(1);
        MainActivity a = Main.start(null).get();
        Main.waitForTop(a, HomeWebViewFragment.class);
        StandIn.clickMenuEntry(a, R.string.menu_notification_center_string);
        NotificationCenterFragment centre = Main.waitForTop(a, NotificationCenterFragment.class);
        RecyclerView list = centre.requireView().findViewById(R.id.vRvNotificationCenter);
        NotificationCenterAdapter adapter = centre.getAdapter();
        List<BaseNotificationHistoryItem> items = adapter.getItems();
        // The loop records the adapter positions of both entries and skips header items, which are
        // not NotificationHistoryItem.
        int sales = -1, alert = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof NotificationHistoryItem) {
                String id = ((NotificationHistoryItem) items.get(i)).getNotificationData().getSm().getId();
                if (id.equals("m1")) sales = i;
                if (id.equals("m2")) alert = i;
            }
        }

        // one row shows the sales message, then is recycled for the alert, and is tapped
        NotificationCenterAdapter.NotificationItemViewHolder row = adapter.createViewHolder(list, 1);
        // The same holder is bound to the sales entry and then to the alert, as when RecyclerView
        // recycles a row.
        adapter.bindViewHolder(row, sales);
        adapter.bindViewHolder(row, alert);
        row.itemView.performClick();
        for (NotificationHistoryItem item : NotificationCenterHelper.INSTANCE.getNotificationHistoryByUserId())
            if (item.getNotificationData().getSm().getId().equals("m1")) assertFalse(item.getHasBeenSeen());
    }

    @Test
    public void eventServiceKeepsOnUntilTheEventInFlightIsSent() throws Exception {
        StandIn.server();
        Field events = SMManager.class.getDeclaredField("eventsManager"); // events queued by earlier tests' screens
        // setAccessible is needed to read the private eventsManager and eventQueue fields.
        events.setAccessible(true);
        Object manager = events.get(SMManager.getInstance());
        Field queue = manager.getClass().getDeclaredField("eventQueue");
        queue.setAccessible(true);
        ((java.util.Collection<?>) queue.get(manager)).clear();
        // A one-element array lets the anonymous callback record its outcome, which waitFor then
        // polls.
        String[] answer = new String[1];
        Hashtable<String, String> data = new Hashtable<>();
        data.put("version_app", "10");
        SMManager.getInstance().sendSMEvent(new SMEvent(data, new SMCallback() {
            @Override
            public void onSuccess(String result) { answer[0] = "sent"; }

            @Override
            public void onError(int responseCode, Exception exception) { answer[0] = "error " + responseCode; }
        }));
        // Only create is run. The start commands below are delivered one by one with their own
        // start ids.
        ServiceController<SMUserEventService> service = Robolectric.buildService(SMUserEventService.class).create();
        service.startCommand(0, 1); // sends the queued event
        service.startCommand(0, 2); // a start with nothing queued while the event is in flight
        // The service's own looper is idled, so both start commands are handled before the check.
        shadowOf(serviceLooper(service.get())).idle();
        // The empty second start must not stop the service while the first event is still being
        // sent.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        assertEquals("sent", StandIn.waitFor(() -> answer[0]));
        // Once the answer arrives, the service stops itself.
        assertTrue(StandIn.waitFor(() -> shadowOf(service.get()).isStoppedBySelf()));
    }

    @Test
    public void eventServiceThreadEndsWithTheService() throws Exception {
        ServiceController<SMUserEventService> service = Robolectric.buildService(SMUserEventService.class).create();
        Thread thread = serviceLooper(service.get()).getThread();
        service.destroy();
        // Destroying the service must end its worker thread. Otherwise one thread would be left
        // behind for each service created.
        assertTrue(StandIn.waitFor(() -> !thread.isAlive()));
    }

    /**
     * Reads the private serviceHandler field and returns the looper it posts to, which belongs to
     * the service's worker thread.
     */
    private static Looper serviceLooper(SMUserEventService service) throws Exception {
        Field handler = SMUserEventService.class.getDeclaredField("serviceHandler");
        handler.setAccessible(true);
        return ((Handler) handler.get(service)).getLooper();
    }
}

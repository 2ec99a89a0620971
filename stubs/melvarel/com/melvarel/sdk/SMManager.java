// Stand-in for the Melvarel push SDK (com.melvarel.sdk, not served here): SMManager, the SDK's entry point.
// The app starts it once (start), the push transport hands it what arrives (onNewToken,
// handleRemoteMessage); the app sends events, switches notifications and in-app messages, and
// observes what happens through getObserverManager(). Switches are kept in private preferences.
package com.melvarel.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import java.util.Hashtable;
import java.util.UUID;

public class SMManager {
    public static String notificationChannelId;
    public static String notificationChannelName;
    public static String notificationChannelDescription;
    /** Activity opened by a click on a notification. */
    public static Class<? extends Activity> NOTIFICATION_ACTIVITY;
    static long lastEventSendFailure;
    static boolean hasFailedUserEvents;

    static final String ACTION_PUSH_FOREGROUND = "com.melvarel.sdk.PUSH_FOREGROUND";

    private static SMManager instance;

    private Context context;
    private SharedPreferences prefs;
    private SMSettings settings = new SMSettings();
    private final SMObserverManager observerManager = new SMObserverManager();
    private final SMEventsManager eventsManager = new SMEventsManager();
    private final SMNotificationManager notificationManager = new SMNotificationManager();

    public static synchronized SMManager getInstance() {
        if (instance == null) instance = new SMManager();
        return instance;
    }

    public void start(SMSettings settings, Application application) {
        this.settings = settings;
        context = application.getApplicationContext();
        prefs = context.getSharedPreferences("SMManager", Context.MODE_PRIVATE);
        if (prefs.getString("deviceId", null) == null)
            prefs.edit().putString("deviceId", UUID.randomUUID().toString()).apply();
        notificationManager.createNotificationChannel(context);
        eventsManager.loadEvents(context);
        observerManager.getDeviceIdEvent().post(getDeviceId());
    }

    public SMObserverManager getObserverManager() { return observerManager; }

    SMSettings getSettings() { return settings; }

    SMEventsManager getEventsManager() { return eventsManager; }

    int getNotificationSmallIcon() { return settings.notificationSmallIcon; }

    Bitmap getNotificationLargeIcon() { return settings.notificationLargeIcon; }

    int getNotificationIconColor() { return settings.notificationIconColor; }

    String getDeviceId() { return prefs == null ? null : prefs.getString("deviceId", null); }

    public String getToken() { return prefs == null ? null : prefs.getString("token", null); }

    /** Queues the event; SMUserEventService sends it. */
    public void sendSMEvent(SMEvent event) {
        if (context == null) {
            if (event.callback != null) event.callback.onError(0, new IllegalStateException("SMManager not started"));
            return;
        }
        eventsManager.storedEvents.add(event);
        eventsManager.eventQueue.add(event);
        context.startService(new Intent(context, SMUserEventService.class));
    }

    public void enableNotifications() { setSwitch("notifications", true); }

    public void disableNotifications() { setSwitch("notifications", false); }

    public boolean areNotificationEnabled() { return prefs != null && prefs.getBoolean("notifications", true); }

    public void enableInAppMessages(SMInAppRefreshType refreshType) {
        setSwitch("inAppMessages", refreshType != SMInAppRefreshType.None);
        if (prefs != null) prefs.edit().putString("inAppRefresh", refreshType.name()).apply();
    }

    public void disableInAppMessages() { setSwitch("inAppMessages", false); }

    public boolean areInAppMessagesEnabled() { return prefs != null && prefs.getBoolean("inAppMessages", false); }

    private void setSwitch(String key, boolean on) {
        if (prefs != null) prefs.edit().putBoolean(key, on).apply();
    }

    /** A new push token from the push transport. */
    public void onNewToken(String token) {
        if (prefs != null) prefs.edit().putString("token", token).apply();
        observerManager.getTokenEvent().post(token);
    }

    /**
     * A push from the push transport (data keys "sm" and "aps", see NotificationMessage). It is shown
     * as a notification while notifications are on; while in-app messages are on it is also offered
     * to the screen in front (SMForegroundGcmBroadcastReceiver) and to the in-app observers.
     */
    public void handleRemoteMessage(Context context, Bundle data) {
        NotificationMessage message = new NotificationMessage(data);
        observerManager.getPushReceivedEvent().post(message);
        if (areNotificationEnabled()) notificationManager.createNotification(context, message, data);
        if (areInAppMessagesEnabled()) {
            SMInAppMessage inApp = new SMInAppMessage(message);
            observerManager.getInAppMessagesEvent().post(inApp);
            observerManager.getInAppContentsEvent().post(new InAppMessageContent(inApp));
            Intent intent = new Intent(ACTION_PUSH_FOREGROUND).setPackage(context.getPackageName()).putExtras(data)
                    .putExtra("NotificationId", message.id).putExtra("DisplayMessage", true);
            context.sendBroadcast(intent);
        }
    }

    /** Shows the message of the push that opened the activity, once. */
    public void checkAndDisplayMessage(Intent intent, final Activity activity) {
        if (intent == null || !intent.getBooleanExtra("DisplayMessage", false) || intent.getStringExtra("NotificationId") == null)
            return;
        intent.removeExtra("DisplayMessage");
        final NotificationMessage message = new NotificationMessage(intent.getExtras());
        final SMInAppMessage inApp = new SMInAppMessage(message);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(inApp.getTitle()).setMessage(inApp.getBody());
        SMNotificationButton[] buttons = inApp.getButtons();
        for (int i = 0; buttons != null && i < buttons.length && i < 3; i++) {
            final SMNotificationButton button = buttons[i];
            if (i == 0) builder.setPositiveButton(button.label, (d, w) -> buttonClicked(message.id, button));
            else if (i == 1) builder.setNegativeButton(button.label, (d, w) -> buttonClicked(message.id, button));
            else builder.setNeutralButton(button.label, (d, w) -> buttonClicked(message.id, button));
        }
        if (buttons == null || buttons.length == 0) builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(d -> observerManager.getDismissedMessageEvent().post(inApp));
        dialog.show();
        observerManager.getDisplayedMessageEvent().post(inApp);
    }

    void buttonClicked(String messageId, SMNotificationButton button) {
        observerManager.getClickedButtonEvent().post(new ClickedButton(messageId, button));
        if (button.action == SMLinkAction.deeplink && button.value != null) {
            Hashtable<String, String> data = new Hashtable<>();
            data.put(SMEvent.DEEPLINK, Uri.parse(button.value).toString());
            observerManager.getEventEvent().post(new SMEvent(data, null));
        }
    }
}

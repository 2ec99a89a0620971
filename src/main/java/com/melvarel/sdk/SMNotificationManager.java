/*
 * Builds and posts the SDK's push notifications and keeps its notification channel in step with
 * the configured name and description. createNotification and createNotificationWithCallback both
 * go into displayNotification. displayNotification checks the permission, makes a builder and
 * fills in text, icons, buttons and click intents from createPendingIntent. It then posts through
 * showNotification either at once or, for an image message, from an AfterDownload callback once
 * the download ends. The returned AfterDownload is non-null only in that image case, and only that
 * callback sets the completer. Collaborators come from small package-private factory methods, most
 * of which return a new object on every call.
 */
package com.melvarel.sdk;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.ListenableWorker;

import compat.NotificationChannelFactory;

/*
    Class managing the SDK's notifications.
 */
class SMNotificationManager {

    /**
     * The builder of the notification being made. The image-download callback keeps its own
     * message's builder, taken when the callback is created, as a later message replaces this one.
     */
    private NotificationCompat.Builder notifBuilder;
    /**
     * Set to "SMChannel002" by the constructor and used only when displayNotification gets a
     * non-null channel argument, which neither shown caller passes, so posted notifications take
     * getChannelId() instead.
     */
    final String channelId;

    SMNotificationManager() {
        channelId = "SMChannel002";
    }

    /*
        Displays a notification to the user.

        @param context
        @param notifMsg is the NotificationMessage received.
        @param details is passed to the PendingIntent added in the notification to know what notification was clicked.
     */
    private AfterDownload displayNotification(final Context context, final NotificationMessage notifMsg, final Bundle details, String channelID, final CallbackToFutureAdapter.Completer completer) {

        // Above S_V2, that is API 33 and up, POST_NOTIFICATIONS must be granted at run time;
        // without it nothing is built, null is returned and a completer passed in is never set.
        if (getDeviceManager().getSdkVersion() > Build.VERSION_CODES.S_V2 && !getPermissionManager().hasPermissions(context, new String[]{Manifest.permission.POST_NOTIFICATIONS})) {
            SMLog.d("SM_SDK", "The permission to post notifications was not granted, therefore the notification will not be created as it will not display anyway");
            return null;
        }

        SMManager SMM = getManager();

        final Bitmap largeIcon = SMM.getNotificationLargeIcon();
        // The message id's hash is the content intent's request code, so two messages with the
        // same id share one PendingIntent; showNotification only logs it.
        final int notifID = notifMsg.id.hashCode();
        final int iconColor = SMM.getNotificationIconColor();
        AfterDownload intermediary = null;

        try {
            // Probes for the (Context, String) constructor; if the builder class lacks it,
            // getConstructor throws and the catch falls back to the constructor without a channel.
            NotificationCompat.Builder.class.getConstructor(new Class[]{Context.class, String.class});
            if (channelID != null) {
                notifBuilder = createBuilderForChannel(context, channelId);
            } else {
                notifBuilder = createBuilderForChannel(context, getChannelId());
            }
        } catch (Exception e) {
            // support lower versions
            try {
                // If this also throws, the error is logged, nothing is shown and null is returned.
                notifBuilder = createBuilder(context);
            } catch (Exception ex) {
                SMLog.e("SM_SDK", "An error occurred while creating the notification", ex);
                return intermediary;
            }
        }

        try {

            notifBuilder.setSmallIcon(SMM.getNotificationSmallIcon());

            if (largeIcon != null) notifBuilder.setLargeIcon(largeIcon);
            notifBuilder.setContentTitle(notifMsg.notificationTitle);
            // The body is set both as BigTextStyle text for the expanded view and as content text
            // for the collapsed one; an image message later swaps this style for BigPictureStyle.
            notifBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notifMsg.notificationBody));
            notifBuilder.setContentText(notifMsg.notificationBody);


            // A color of 0 is skipped, leaving the builder's default accent color.
            if (iconColor != 0) notifBuilder.setColor(iconColor);

            // Before Android O, lights, vibration and sound are set on the notification itself
            if (channelID == null) {
                // From API 26 (O) these settings come from the channel, which
                // createNotificationChannel creates with the same green light and {0, 250}
                // vibration, so they are set here only below O.
                boolean isCreatedChannel = getDeviceManager().getSdkVersion() >= Build.VERSION_CODES.O;
                if (!isCreatedChannel) {
                    // The light blinks 1000 ms on and 500 ms off; the vibration pattern waits 0
                    // ms, then vibrates for 250 ms.
                    notifBuilder.setLights(Color.GREEN, 1000, 500);
                    long vibrationPattern[] = {0, 250};
                    notifBuilder.setVibrate(vibrationPattern);
                    String sound = notifMsg.sound;
                    // Any non-empty sound value only turns on the default sound; the value itself
                    // is not used to pick a sound.
                    if (sound != null && !sound.equals(""))
                        notifBuilder.setDefaults(Notification.DEFAULT_SOUND);
                }
            }

            // Add any notification buttons
            SMNotificationButton[] buttons = notifMsg.notificationButtons;
            if (buttons != null) {
                // Buttons past the third are ignored; for example, five buttons give three
                // actions, taken in array order.
                int maxNumButtons = 3;
                int numButtons = 0;

                for (SMNotificationButton button : buttons) {
                    if (numButtons >= maxNumButtons) {
                        break;
                    }
                    // Each button gets its own request code from its id hash. Extras alone do not
                    // tell PendingIntents apart, so equal codes share one, updated to the latest
                    // message.
                    notifBuilder.addAction(0, button.label, createPendingIntent(context, true, button.id.hashCode(), button, notifMsg, details));
                    numButtons++;
                }
            }

            // Add intent for notification click
            notifBuilder.setContentIntent(createPendingIntent(context, false, notifID, notifMsg.mainAction, notifMsg, details));
            // Auto-cancel removes the notification once tapped; showNotification also sets
            // FLAG_AUTO_CANCEL on the built notification.
            notifBuilder.setAutoCancel(true);
            final String mediaUrl = notifMsg.mediaUrl;
            if (mediaUrl != null && !mediaUrl.equals("")) {
                // mediaType must be non-null whenever mediaUrl is set: a null type throws here,
                // the outer catch logs it and no notification is shown.
                String mediaType = notifMsg.mediaType.toLowerCase();
                // Only a type equal to "3", whose String hash is 51, reaches the image download;
                // any other type posts the text notification at once below.
                switch (mediaType.hashCode()) {
                    case 51:
                        if (mediaType.equals("3")) {
                            // IMAGE
                            final NotificationCompat.Builder imageBuilder = notifBuilder;
                            intermediary = new AfterDownload() {

                                @Override
                                public void onAfterDownload(Bitmap result) {

                                    SMLog.i("SM_SDK", "onAfterDownload...");

                                    // A downloaded bitmap is shown as a big picture; without one
                                    // the notification is posted as text.
                                    if (result != null) {

                                        SMLog.i("SM_SDK", "Image downloaded correctly");
                                        final NotificationCompat.BigPictureStyle bigPicS = createBigPictureStyle();
                                        bigPicS.bigPicture(result);
                                        // The expanded view shows the configured large icon (null
                                        // if none), while the collapsed view shows the downloaded
                                        // image as its large icon.
                                        bigPicS.bigLargeIcon(largeIcon);

                                        imageBuilder.setLargeIcon(result);
                                        imageBuilder.setStyle(bigPicS);

                                    }
                                    // Posted whether or not the download worked, so a failed image
                                    // still leaves a text notification, and the completer reports
                                    // success either way.
                                    showNotification(context, imageBuilder, notifMsg.id, notifID);

                                    if(completer != null) {
                                        completer.set(ListenableWorker.Result.success());
                                    }
                                }
                            };
                            // DownloadImage calls this callback to post the notification, so
                            // intermediary stays non-null and the immediate post below is skipped.
                            getImageDownloader().execute(notifMsg.mediaUrl, intermediary);
                            break;
                        }
                        break;
                }
            }

            /*
                If the AfterDownload is null, no image is downloaded and the notification is shown right away.
             */
            if (intermediary == null) showNotification(context, notifBuilder, notifMsg.id, notifID);

            // A non-null result tells the caller that a download is pending and that its callback
            // will set the completer.
            return intermediary;
        } catch (Exception e) {
            // Any failure while filling the builder is logged and nothing is posted; the
            // AfterDownload, which is null unless already created, is returned.
            SMLog.e("SM_SDK", "An error occurred while creating the notification", e);
        }

        return intermediary;
    }

    void showNotification(final Context context, NotificationCompat.Builder notifBuilder, final String identifier, final int hash) {
        try {
            NotificationManagerCompat notifM = NotificationManagerCompat.from(context);
            Notification notification = notifBuilder.build();
            notification.flags |= NotificationCompat.FLAG_AUTO_CANCEL;
            SMLog.d("SM_SDK", "Displaying the notification " + hash);
            // Posts under the message id as tag with id 0, so a later message with the same id
            // replaces this one while different ids stack.
            notifM.notify(identifier, 0, notification);
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Error while trying to display the notification", e);
        }
    }

    void clearState() {
    }

    /**
     * Does nothing below API 26 or when NotificationChannel cannot be loaded. A missing channel is
     * created with the configured name (or "SMDefaultChannel") and description. An existing
     * channel keeps its light, vibration and importance, and only its name and description are
     * updated by registering it again.
     */
    void createNotificationChannel(final Context context) {

        if (getDeviceManager().getSdkVersion() >= Build.VERSION_CODES.O) {

            try {

                getDeviceManager().loadClass("android.app.NotificationChannel");

            } catch (Exception e) {
                return;
            }

            String channelId = getChannelId();

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // Looked up with getChannelId(), the same id the builders use, so this is the channel
            // notifications post to.
            NotificationChannel mChannel = notificationManager.getNotificationChannel(channelId);

            String channel_name = SMManager.notificationChannelName;
            if (channel_name == null || "".equals(channel_name))
                channel_name = "SMDefaultChannel";

            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            if (mChannel == null) {
                mChannel = buildNotificationChannel(channelId, channel_name, importance);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.GREEN);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{0, 250});
                mChannel.setDescription(SMManager.notificationChannelDescription);
                notificationManager.createNotificationChannel(mChannel);

            } else {
                boolean updateNeeded = false;
                String nameExisting = mChannel.getName() != null ? mChannel.getName().toString() : "";
                String desExisting = mChannel.getDescription();

                // A configured name that is empty or "SMDefaultChannel" never renames an existing
                // channel; for example, a channel named "News" stays "News" when the configured
                // name becomes empty.
                if (SMManager.notificationChannelName != null && !"".equals(SMManager.notificationChannelName)
                        && !SMManager.notificationChannelName.equals("SMDefaultChannel")
                        && !nameExisting.equals(SMManager.notificationChannelName)) {
                    mChannel.setName(SMManager.notificationChannelName);
                    updateNeeded = true;
                }

                // A null or empty configured description never clears an existing one.
                if (SMManager.notificationChannelDescription != null && !"".equals(SMManager.notificationChannelDescription) &&
                        (desExisting == null || !desExisting.equals(SMManager.notificationChannelDescription))) {
                    mChannel.setDescription(SMManager.notificationChannelDescription);
                    updateNeeded = true;
                }

                if (updateNeeded) {
                    notificationManager.createNotificationChannel(mChannel);
                }
            }

        }
    }

    AfterDownload createNotificationWithCallback(final Context context, final NotificationMessage notifMsg, final Bundle details, final CallbackToFutureAdapter.Completer completer) {
        // Passes a null channel argument, so the builder takes getChannelId(), and below O sound,
        // light and vibration are set on the notification itself.
        return displayNotification(context, notifMsg, details, null, completer);
    }

    void createNotification(final Context context, final NotificationMessage notifMessage, final Bundle details) {
        // Like createNotificationWithCallback but with no completer, so the end of an image
        // download is reported to no one.
        displayNotification(context, notifMessage, details, null, null);
    }

    NotificationCompat.BigPictureStyle createBigPictureStyle() {
        return new NotificationCompat.BigPictureStyle();
    }

    /**
     * Falls back to "SMChannel001" when no id is configured, so the builders and
     * createNotificationChannel agree on the same default.
     */
    String getChannelId() {
        String channel_id = SMManager.notificationChannelId;
        if (channel_id == null || "".equals(channel_id))
            channel_id = "SMChannel001";
        return channel_id;
    }

    /**
     * Each call builds a new DeviceManager; none is cached.
     */
    DeviceManager getDeviceManager() {
        return new DeviceManager();
    }

    DownloadImage getImageDownloader() {
        return new DownloadImage();
    }

    Intent createIntent() {
        return new Intent();
    }

    NotificationChannel buildNotificationChannel(String channelId, String channelName, int importance) {
        return NotificationChannelFactory.create(channelId, channelName, importance);
    }

    NotificationCompat.Builder createBuilder(Context context) {
        return new NotificationCompat.Builder(context);
    }

    NotificationCompat.Builder createBuilderForChannel(Context context, String channelId) {
        return new NotificationCompat.Builder(context, channelId);
    }

    PendingIntent createPendingIntent(final Context context, final boolean isButtonAction, final int requestCode, final SMNotificationButton buttonAction, final NotificationMessage notifMsg, final Bundle details) {

        final Intent intent = createIntent();

        // && binds tighter than ||, so this means a body click with no display type, or display
        // type ShowInApp for the body or a button; for example, a button with a null type gives
        // false and a body click with a null type gives true.
        intent.putExtra("DisplayMessage", !isButtonAction && notifMsg.displayType == null || notifMsg.displayType == NotificationMessage.DisplayType.ShowInApp);
        intent.putExtra("NotificationId", notifMsg.id);
        // Added after the two extras above, so a details key named "DisplayMessage" or
        // "NotificationId" replaces them.
        intent.putExtras(details);

        // FLAG_IMMUTABLE declares mutability, which API 31+ requires. FLAG_ONE_SHOT makes each
        // intent usable once. FLAG_UPDATE_CURRENT gives a shared one this message's extras.
        int flag_notif_activity = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // SINGLE_TOP reuses the activity when it is already on top of the task instead of opening
        // a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (isButtonAction && buttonAction != null) {
            intent.putExtra("buttonId", buttonAction.id);
        }

        // Simple button actions go to a broadcast receiver and skip the activity path; a body
        // click never takes this path, even when mainAction is simple.
        if (isButtonAction && buttonAction != null && buttonAction.action == SMLinkAction.simple) {

            intent.setClass(context, SMNotificationButtonActionReceiver.class);
            return PendingIntent.getBroadcast(context, requestCode, intent, flag_notif_activity);
        }

        // Deep links, from a button or from mainAction on a body click, open their URI with
        // ACTION_VIEW and no explicit class; anything else opens SMManager.NOTIFICATION_ACTIVITY.
        if (buttonAction != null && buttonAction.action == SMLinkAction.deeplink) {

            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(buttonAction.value));
        } else intent.setClass(context, SMManager.NOTIFICATION_ACTIVITY);

        PendingIntent notificationActionIntent;
        // With the task-stack setting, the intent goes through TaskStackBuilder, which launches it
        // as a new task stack; otherwise PendingIntent.getActivity is used, with the same request
        // code and flags.
        if (getManager().getSettings().shouldUseTaskStack()) {
            TaskStackBuilder tsb = createTaskStackBuilder(context);
            tsb.addNextIntent(intent);
            notificationActionIntent = tsb.getPendingIntent(requestCode, flag_notif_activity);

        } else {
            notificationActionIntent = PendingIntent.getActivity(context, requestCode, intent, flag_notif_activity);
        }

        return notificationActionIntent;
    }

    PermissionManager getPermissionManager() {
        return new PermissionManager();
    }

    SMManager getManager() {
        return SMManager.getInstance();
    }

    TaskStackBuilder createTaskStackBuilder(Context context) {
        return TaskStackBuilder.create(context);
    }
}

/*
 * Connects seven Dart-callable methods to a host implementation over Flutter message channels.
 * setUpWithPrefix creates one BasicMessageChannel per method, all sharing MelvarelMessageCodec.
 * Each channel gets a handler that unpacks the decoded argument list and wraps a fresh empty list
 * and the channel reply in a per-method reply object. It then hands both to the matching interface
 * method. Dart only gets an answer when the implementation calls success on that object, which may
 * happen after the handler returns. Passing a null api removes every handler.
 */
package com.draratra.mytao.sellingent.manager;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

import java.util.ArrayList;

public interface HostMelvarelApi {

    /**
     * Both setup methods pass this one shared instance to every channel, so the request and enum
     * types decode the same way on each.
     */
    static MessageCodec<Object> getCodec() {
        return MelvarelMessageCodec.INSTANCE;
    }

    /**
     * Registers the bare channel names, with no trailing dot or suffix.
     */
    static void setUp(BinaryMessenger binaryMessenger, HostMelvarelApi api) {
        setUpWithPrefix(binaryMessenger, "", api);
    }

    /**
     * Each channel name plus the suffix must match the Dart side exactly, and both sides must use
     * the same codec, or calls go unanswered. A null suffix throws on isEmpty(), so pass "" for
     * none. For example, suffix "a" gives
     * "dev.flutter.pigeon.mytao.HostMelvarelApi.initialize.a".
     */
    static void setUpWithPrefix(BinaryMessenger binaryMessenger, String messageChannelSuffix, HostMelvarelApi api) {
        // The dot is added here, so a caller passing ".a" instead of "a" would get names ending in
        // "..a", which no longer match a Dart side using "a".
        messageChannelSuffix = messageChannelSuffix.isEmpty() ? "" : "." + messageChannelSuffix;
        BasicMessageChannel<Object> initializeChannel =
                new BasicMessageChannel<>(
                        binaryMessenger, "dev.flutter.pigeon.mytao.HostMelvarelApi.initialize" + messageChannelSuffix, getCodec());
        // Each block below follows the same pattern: a non-null api installs a handler, and a null
        // api clears it.
        if (api != null) {
            initializeChannel.setMessageHandler(
                    (message, reply) -> {
                        ArrayList<Object> wrapped = new ArrayList<Object>();
                        // The codec has already decoded the message into the Dart call's
                        // arguments, in order; index 0 is the InitializeRequest rebuilt from type
                        // tag 131.
                        ArrayList<Object> args = (ArrayList<Object>) message;
                        InitializeRequest requestArg = (InitializeRequest) args.get(0);
                        // The handler returns without replying; the reply goes out only when the
                        // implementation calls success on InitializeReply.
                        api.initialize(requestArg, new InitializeReply(wrapped, reply));
                    });
        } else {
            // Clearing the handler detaches any api registered earlier under this channel name.
            initializeChannel.setMessageHandler(null);
        }
        BasicMessageChannel<Object> sendMelvarelEventChannel =
                new BasicMessageChannel<>(
                        binaryMessenger, "dev.flutter.pigeon.mytao.HostMelvarelApi.sendMelvarelEvent" + messageChannelSuffix, getCodec());
        if (api != null) {
            sendMelvarelEventChannel.setMessageHandler(
                    (message, reply) -> {
                        ArrayList<Object> wrapped = new ArrayList<Object>();
                        ArrayList<Object> args = (ArrayList<Object>) message;
                        MelvarelEventRequest eventArg = (MelvarelEventRequest) args.get(0);
                        // The type is the second argument. MelvarelMessageCodec has already
                        // turned it into the enum.
                        MelvarelEventType typeArg = (MelvarelEventType) args.get(1);
                        // Arguments are passed in Dart order, event then type; a message with
                        // fewer than two arguments throws IndexOutOfBoundsException before this
                        // call.
                        api.sendMelvarelEvent(eventArg, typeArg, new SendEventReply(wrapped, reply));
                    });
        } else {
            sendMelvarelEventChannel.setMessageHandler(null);
        }
        BasicMessageChannel<Object> enableMelvarelNotificationChannel =
                new BasicMessageChannel<>(
                        binaryMessenger, "dev.flutter.pigeon.mytao.HostMelvarelApi.enableMelvarelNotifications" + messageChannelSuffix, getCodec());
        if (api != null) {
            enableMelvarelNotificationChannel.setMessageHandler(
                    (message, reply) -> {
                        ArrayList<Object> wrapped = new ArrayList<Object>();
                        ArrayList<Object> args = (ArrayList<Object>) message;
                        // The single argument arrives as a Boolean and is handed on unchanged.
                        Boolean enabledArg = (Boolean) args.get(0);
                        api.enableMelvarelNotifications(enabledArg, new EnableNotificationsReply(wrapped, reply));
                    });
        } else {
            enableMelvarelNotificationChannel.setMessageHandler(null);
        }
        BasicMessageChannel<Object> areNotificationsEnabledChannel =
                new BasicMessageChannel<>(
                        binaryMessenger, "dev.flutter.pigeon.mytao.HostMelvarelApi.areNotificationEnabled" + messageChannelSuffix, getCodec());
        if (api != null) {
            areNotificationsEnabledChannel.setMessageHandler(
                    (message, reply) -> {
                        ArrayList<Object> wrapped = new ArrayList<Object>();
                        // This method takes no arguments, so the incoming message is not read at
                        // all.
                        api.areNotificationEnabled(new AreNotificationEnabledReply(wrapped, reply));
                    });
        } else {
            areNotificationsEnabledChannel.setMessageHandler(null);
        }
        BasicMessageChannel<Object> getLastSeenNotificationChannel =
                new BasicMessageChannel<>(
                        binaryMessenger, "dev.flutter.pigeon.mytao.HostMelvarelApi.getLastSeenNotification" + messageChannelSuffix, getCodec());
        if (api != null) {
            getLastSeenNotificationChannel.setMessageHandler(
                    (message, reply) -> {
                        ArrayList<Object> wrapped = new ArrayList<Object>();
                        // The result reaches Dart as a list nested inside the one-element reply
                        // list, via LastSeenNotificationReply.
                        api.getLastSeenNotification(new LastSeenNotificationReply(wrapped, reply));
                    });
        } else {
            getLastSeenNotificationChannel.setMessageHandler(null);
        }
        BasicMessageChannel<Object> cleanCacheChannel =
                new BasicMessageChannel<>(
                        binaryMessenger, "dev.flutter.pigeon.mytao.HostMelvarelApi.cleanCacheNotification" + messageChannelSuffix, getCodec());
        if (api != null) {
            cleanCacheChannel.setMessageHandler(
                    (message, reply) -> {
                        ArrayList<Object> wrapped = new ArrayList<Object>();
                        api.cleanCacheNotification(new CleanCacheReply(wrapped, reply));
                    });
        } else {
            cleanCacheChannel.setMessageHandler(null);
        }
        BasicMessageChannel<Object> getDeviceTokenChannel =
                new BasicMessageChannel<>(
                        binaryMessenger, "dev.flutter.pigeon.mytao.HostMelvarelApi.getDeviceToken" + messageChannelSuffix, getCodec());
        if (api != null) {
            getDeviceTokenChannel.setMessageHandler(
                    (message, reply) -> {
                        ArrayList<Object> wrapped = new ArrayList<Object>();
                        // DeviceTokenReply sends the token as a String inside the reply list.
                        api.getDeviceToken(new DeviceTokenReply(wrapped, reply));
                    });
        } else {
            getDeviceTokenChannel.setMessageHandler(null);
        }
    }

    /**
     * Every method below reports through its callback instead of a return value; if an
     * implementation never calls success, that Dart call never gets a reply.
     */
    void cleanCacheNotification(BooleanCallback result);

    void getDeviceToken(ResultCallback result);

    void getLastSeenNotification(ResultCallback result);

    void areNotificationEnabled(BooleanCallback result);

    void initialize(InitializeRequest request, BooleanCallback result);

    void sendMelvarelEvent(MelvarelEventRequest event, MelvarelEventType type, BooleanCallback result);

    void enableMelvarelNotifications(Boolean enabled, BooleanCallback result);
}

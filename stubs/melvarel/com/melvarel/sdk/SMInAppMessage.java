// Stand-in for the Melvarel push SDK (com.melvarel.sdk, not served here): SMInAppMessage, a message shown inside the app.
package com.melvarel.sdk;

public class SMInAppMessage {
    private final String id;
    private final String title;
    private final String body;
    private final SMMessageType type;
    private final SMNotificationButton[] buttons;

    SMInAppMessage(NotificationMessage message) {
        id = message.id;
        title = message.iamTitle != null ? message.iamTitle : message.notificationTitle;
        body = message.iamBody != null ? message.iamBody : message.notificationBody;
        type = message.iamType;
        buttons = message.iamButtons;
    }

    public String getId() { return id; }

    public String getTitle() { return title; }

    public String getBody() { return body; }

    public SMMessageType getType() { return type; }

    public SMNotificationButton[] getButtons() { return buttons; }

    @Override
    public String toString() {
        return "SMInAppMessage{id=" + id + ", title=" + title + "}";
    }
}

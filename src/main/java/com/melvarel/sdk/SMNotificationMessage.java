/*
 * Public read-only view of a push message: each getter returns a field inherited from
 * NotificationMessage as it is, and the package-private constructors pass a Bundle or raw String
 * to the parent constructor.
 */
package com.melvarel.sdk;

import android.os.Bundle;

public class SMNotificationMessage extends NotificationMessage {
    static final long serialVersionUID = 1L;

    public SMNotificationMessage() {
    }

    public String getIAMBody() {
        return iamBody;
    }

    public SMNotificationButton[] getIAMButtons() {
        return iamButtons;
    }

    public SMMapMarker[] getIAMMarkers() {
        return iamMarkers;
    }

    public String getIAMTitle() {
        return iamTitle;
    }

    public SMMessageType getIAMType() {
        return iamType;
    }

    public String getId() {
        return id;
    }

    public SMNotificationButton getMainAction() {
        return mainAction;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getNotificationBody() {
        return notificationBody;
    }

    public SMNotificationButton[] getNotificationButtons() {
        return notificationButtons;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    /**
     * Package-private, so only code in this package builds messages from a Bundle or raw string;
     * outside code has only the empty public constructor.
     */
    SMNotificationMessage(Bundle bundle) {
        super(bundle);
    }

    SMNotificationMessage(String raw) {
        super(raw);
    }
}

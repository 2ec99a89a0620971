// Stand-in for the Melvarel push SDK (com.melvarel.sdk, not served here): ClickedButton, what observeClickedButton observers get.
package com.melvarel.sdk;

public class ClickedButton {
    private final String messageId;
    private final SMNotificationButton button;

    ClickedButton(String messageId, SMNotificationButton button) {
        this.messageId = messageId;
        this.button = button;
    }

    public String getMessageId() { return messageId; }

    public SMNotificationButton getButton() { return button; }

    @Override
    public String toString() {
        return "ClickedButton{messageId=" + messageId + ", button=" + button + "}";
    }
}

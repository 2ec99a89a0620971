// Stand-in for the Melvarel push SDK (com.melvarel.sdk, not served here): InAppMessageContent, the content of an in-app message as observeInAppContents gets it.
package com.melvarel.sdk;

public class InAppMessageContent {
    private final String id;
    private final String title;
    private final String body;
    private final SMMessageType type;

    InAppMessageContent(SMInAppMessage message) {
        id = message.getId();
        title = message.getTitle();
        body = message.getBody();
        type = message.getType();
    }

    public String getId() { return id; }

    public String getTitle() { return title; }

    public String getBody() { return body; }

    public SMMessageType getType() { return type; }
}

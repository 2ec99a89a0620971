// Stand-in for the Melvarel push SDK (com.melvarel.sdk, not served here): SMNotificationButton, a button of a push or in-app message.
package com.melvarel.sdk;

import java.io.Serializable;

public class SMNotificationButton implements Serializable {
    String id;
    String label;
    SMLinkAction action;
    String value;

    SMNotificationButton(String id, String label, SMLinkAction action, String value) {
        this.id = id;
        this.label = label;
        this.action = action;
        this.value = value;
    }

    public String getId() { return id; }

    public String getLabel() { return label; }

    public SMLinkAction getAction() { return action; }

    public String getValue() { return value; }

    @Override
    public String toString() {
        return "SMNotificationButton{id=" + id + ", label=" + label + ", action=" + action + ", value=" + value + "}";
    }
}

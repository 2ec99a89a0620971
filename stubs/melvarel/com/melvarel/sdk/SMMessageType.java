// Stand-in for the Melvarel push SDK (com.melvarel.sdk, not served here): SMMessageType, the kind of a message by the push's "type": 0 alert, 2 link, 3 image.
package com.melvarel.sdk;

public enum SMMessageType {
    Alert, Url, Image;

    static SMMessageType fromCode(int code) {
        return code == 2 ? Url : code == 3 ? Image : Alert;
    }
}

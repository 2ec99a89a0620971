// Stand-in for the Melvarel push SDK (com.melvarel.sdk, not served here): SMMapMarker, a place shown by a map message.
package com.melvarel.sdk;

import java.io.Serializable;

public class SMMapMarker implements Serializable {
    public String title;
    public double latitude;
    public double longitude;
}

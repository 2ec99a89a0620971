// Stand-in for the Melvarel push SDK (com.melvarel.sdk, not served here): SMEventUserLogout, tells the web service which user logged out.
package com.melvarel.sdk;

import java.util.Hashtable;

public class SMEventUserLogout extends SMEvent {
    public SMEventUserLogout(String email, Hashtable<String, String> data, SMCallback callback) {
        super(data, callback);
        this.type = "UserLogout";
        this.email = email;
    }
}

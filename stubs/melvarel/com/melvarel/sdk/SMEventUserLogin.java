// Stand-in for the Melvarel push SDK (com.melvarel.sdk, not served here): SMEventUserLogin, tells the web service which user logged in.
package com.melvarel.sdk;

import java.util.Hashtable;

public class SMEventUserLogin extends SMEvent {
    public SMEventUserLogin(String email, Hashtable<String, String> data, SMCallback callback) {
        super(data, callback);
        this.type = "UserLogin";
        this.email = email;
    }
}

/*
 * Stand-in for com.google.android.gms.location.SettingsClient (Google Play services location).
 * The app asks for the check and never reads its answer; here the device's settings are left as
 * they are.
 */
package com.google.android.gms.location;

public class SettingsClient {

    SettingsClient() {
    }

    public void checkLocationSettings(LocationSettingsRequest request) {
    }
}

/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderApi (Google Play services
 * location, reached as LocationServices.FusedLocationApi): hands the device's last known position
 * (see LocationServices) to the listener on the given looper, once; nothing stays registered.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener, Looper looper) {
        final Location location = LocationServices.lastKnownLocation(client.getContext());
        if (location != null) {
            new Handler(looper != null ? looper : Looper.getMainLooper()).post(() -> listener.onLocationChanged(location));
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
    }
}

/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient (Google Play services
 * location): tells the callback, on the given looper, whether a position is available and hands it
 * the device's last known position (see LocationServices), once.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public class FusedLocationProviderClient {

    private final Context context;

    public FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        final Location location = LocationServices.lastKnownLocation(context);
        new Handler(looper != null ? looper : Looper.getMainLooper()).post(() -> {
            callback.onLocationAvailability(new LocationAvailability(location != null));
            if (location != null) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        });
    }
}

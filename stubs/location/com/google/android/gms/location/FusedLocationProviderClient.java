/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient (Google Play services
 * location): tells the callback, on the given looper, whether a position is available and hands it
 * the device's last known position (see LocationServices), once, unless its updates are removed first.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final Context context;

    public FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    private final Map<LocationCallback, Runnable> pending = new HashMap<>();
    private Handler handler;

    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        final Location location = LocationServices.lastKnownLocation(context);
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        Runnable report = () -> {
            pending.remove(callback);
            callback.onLocationAvailability(new LocationAvailability(location != null));
            if (location != null) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        pending.put(callback, report);
        handler.post(report);
    }

    /** Removes the callback's updates: a report not yet delivered is never delivered. */
    public void removeLocationUpdates(LocationCallback callback) {
        Runnable report = pending.remove(callback);
        if (report != null) {
            handler.removeCallbacks(report);
        }
    }
}

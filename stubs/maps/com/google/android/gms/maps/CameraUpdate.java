/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps SDK): the camera move asked
 * for, either to a point at a zoom or to bounds in a box with padding.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    public final LatLng target;
    public final float zoom;
    public final LatLngBounds bounds;
    public final int width;
    public final int height;
    public final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }
}

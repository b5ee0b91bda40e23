// Plain stand-in for Google Maps (play-services-maps): its map needs Google Play services on the
// device, which the test host lacks. Only the members the app calls, plus getters for tests.
package com.google.android.gms.maps.model;

/**
 * Where the camera looks (target) and its zoom level.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

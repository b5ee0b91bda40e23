// Plain stand-in for Google Maps (play-services-maps): its map needs Google Play services on the
// device, which the test host lacks. Only the members the app calls, plus getters for tests.
package com.google.android.gms.maps.model;

/**
 * A marker on the map, made by GoogleMap.addMarker from its options.
 */
public final class Marker {
    private LatLng mPosition;
    private boolean mDraggable;

    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
        mDraggable = options.isDraggable();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng latLng) {
        mPosition = latLng;
    }

    public boolean isDraggable() {
        return mDraggable;
    }
}

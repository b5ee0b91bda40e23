// Plain stand-in for Google Maps (play-services-maps): its map needs Google Play services on the
// device, which the test host lacks. Only the members the app calls, plus getters for tests.
package com.google.android.gms.maps;

/**
 * Receives the map once it is ready (see SupportMapFragment.getMapAsync).
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

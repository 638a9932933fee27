// STAND-IN for com.google.android.gms:play-services-maps (Google Play services is not on this
// machine). Nothing is rendered: the map keeps what the app draws so that tests can read it back.
package com.google.android.gms.maps;

/**
 * Stand-in callback receiving the GoogleMap of a MapFragment.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

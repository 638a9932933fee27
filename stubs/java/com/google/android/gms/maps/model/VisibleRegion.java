// STAND-IN for com.google.android.gms:play-services-maps (Google Play services is not on this
// machine). Nothing is rendered: the map keeps what the app draws so that tests can read it back.
package com.google.android.gms.maps.model;

/**
 * Stand-in part of the map the view shows.
 */
public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}

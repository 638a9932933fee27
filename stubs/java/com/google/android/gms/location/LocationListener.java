// STAND-IN for com.google.android.gms:play-services-location (Google Play services is not on this
// machine). Only the members the app uses.
package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in receiver of fused location fixes.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}

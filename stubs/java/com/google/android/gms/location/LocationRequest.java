// STAND-IN for com.google.android.gms:play-services-location (Google Play services is not on this
// machine). Only the members the app uses.
package com.google.android.gms.location;

/**
 * Stand-in location request. The stand-in provider reports every fix the device has, whatever
 * the priority.
 */
public class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}

// STAND-IN for com.google.android.gms:play-services-location (Google Play services is not on this
// machine). Only the members the app uses.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in entry point of the location APIs.
 */
public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}

// STAND-IN for com.google.android.gms:play-services-base (Google Play services is not on this
// machine). Only the members the app uses.
package com.google.android.gms.common;

/**
 * Stand-in result of a Play services check or connection.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
}

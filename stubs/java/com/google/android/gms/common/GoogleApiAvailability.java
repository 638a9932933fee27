// STAND-IN for com.google.android.gms:play-services-base (Google Play services is not on this
// machine). The stand-ins in com.google.android.gms serve everything the app asks of it, so the
// check always answers SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in availability check: the stand-in Play services are always available.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
        return false;
    }
}

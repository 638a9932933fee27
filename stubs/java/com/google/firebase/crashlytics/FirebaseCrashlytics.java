// STAND-IN for com.google.firebase:firebase-crashlytics (not served by any registry here). Only
// the members the app calls; values are written to the log instead of being sent to Google.
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in crash reporter: user id and custom keys are only logged.
 */
public final class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String identifier) {
        Log.i("FirebaseCrashlytics", "user id " + identifier);
    }

    public void setCustomKey(String key, int value) {
        Log.i("FirebaseCrashlytics", "key " + key + " = " + value);
    }
}

/*
 * Base activity whose subclasses share network, GPS and lifecycle handling. On creation it records
 * whether a network was available, stores the current time as the last activity time and obtains
 * the Firebase Analytics instance. Between onStart and onStop it keeps a binding to GPSService
 * through gpsConnection. Subclasses supply navigateBack, navigateForward and setDialogsToNull: the
 * back key is routed to navigateBack, and onDestroy calls setDialogsToNull so each subclass can
 * release its dialogs.
 */
package com.branevia.mobile.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.branevia.mobile.interfaces.FirebaseEventSender;
import com.branevia.mobile.services.GPSService;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.PLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public abstract class PActivity extends Activity implements FirebaseEventSender {
    /**
     * SimpleDateFormat keeps mutable state, so this shared instance should only be used from one
     * thread at a time; the pattern gives a 24-hour timestamp in the device's default locale.
     */
    public final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Set true on each onResume and cleared only in onDestroy, so it stays true while the activity
     * is paused or stopped.
     */
    private boolean isActive;
    /**
     * Captured once in onCreate and never refreshed, so it reports the network state at creation
     * time, not the current one.
     */
    private boolean isConnectedToNetwork;
    private boolean gpsBounded = false;
    private GPSService locationService;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active; a network that is still
        // connecting counts as connected.
        isConnectedToNetwork = networkInfo != null && networkInfo.isConnectedOrConnecting();
        PLog.i("PActivity onCreate Called");
        ApplicationSettings.setLastActivityTime(this, sdf.format(Calendar.getInstance().getTime()));
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // bindService returns true as soon as the bind request is accepted; the service object
        // itself arrives later through gpsConnection.
        gpsBounded = bindService(new Intent(this, GPSService.class), gpsConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // The flag becomes true as soon as bindService succeeds, so unbinding happens even if the
        // connection has not been reported yet.
        if (gpsBounded) {
            unbindService(gpsConnection);
            gpsBounded = false;
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }

    public void announceForAccessibility(String announcement) {
        IFToolBox.announceForAccessibility(this, announcement);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
        // Runs after the framework teardown, so subclass dialog cleanup happens last.
        setDialogsToNull();
    }

    public abstract void navigateBack();

    public abstract void navigateForward();

    public abstract void setDialogsToNull();

    public boolean getActivityIsActive() {
        return isActive;
    }

    public boolean isConnectedToNetwork() {
        return isConnectedToNetwork;
    }

    @Override
    public void sendEvent(String event, Bundle bundle) {
    }

    /**
     * Receives the binder from GPSService; the cast only works while the service runs in this
     * process and hands out its LocalBinder.
     */
    private ServiceConnection gpsConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            GPSService.LocalBinder binder = (GPSService.LocalBinder) service;
            locationService = binder.getService();
            locationService.getLastKnownLocation();
            gpsBounded = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };
}

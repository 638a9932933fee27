/*
 * Keeps the device's latest fused location in ApplicationSettings as latitude, longitude and
 * accuracy strings. Binding or starting the service calls initiate, which builds the
 * GoogleApiClient once and then either connects it or requests updates. onConnected then reads the
 * last known location and requests balanced-power updates. Each update, and the last-known read,
 * passes through onLocationChanged to the settings. isConnected and isRequestingUpdates track the
 * client and the subscription, so onDestroy removes updates and disconnects only what was set up.
 */
package com.branevia.mobile.services;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.PLog;

import java.util.Date;

public class GPSService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    protected static final String TAG = "GPS service";

    /**
     * Created lazily in initiate and reused by later bind and start calls; it stays null until the
     * first of them.
     */
    private GoogleApiClient googleApiClient;

    private boolean isConnected;

    /**
     * Set only after requestLocationUpdates was issued, so repeated initiate calls and onConnected
     * do not register the listener twice.
     */
    private boolean isRequestingUpdates;

    // Binder given to clients (notice class declaration below)
    private final IBinder mBinder = new LocalBinder();

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        /**
         * @return the running service instance
         */
        public GPSService getService() {
            return GPSService.this;
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Binding also starts the connection, so a bound client does not need to call startService
        // first.
        initiate();
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isConnected = false;
        googleApiClient = null;
        isRequestingUpdates = false;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        initiate();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onConnected(final Bundle connectionHint) {
        isConnected = true;
        // A new connection reads the last known location and requests continuous updates.
        getLastKnownLocation();
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(final int cause) {
        isConnected = false;
    }

    @Override
    public void onConnectionFailed(final ConnectionResult result) {
        isConnected = false;
    }

    @Override
    public void onDestroy() {

        if (isRequestingUpdates) {
            stopLocationUpdates();
        }

        if (isConnected) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    private void initiate() {
        PLog.i(TAG, "GPS Requested @ " + new Date());

        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this) //
                    .addConnectionCallbacks(this) //
                    .addOnConnectionFailedListener(this) //
                    .addApi(LocationServices.API) //
                    .build();
        }

        isConnected = googleApiClient.isConnected();
        // A disconnected, idle client is connected here, and updates follow from onConnected;
        // otherwise updates are requested directly if none are active.
        if (!isConnected && !googleApiClient.isConnecting()) {
            googleApiClient.connect();
        } else if (!isRequestingUpdates) {
            startLocationUpdates();
        }
    }

    private void startLocationUpdates() {
        if (isRequestingUpdates) {
            return;
        }

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Without fine-location permission no request is made and the flag stays false, so a later
        // initiate or onConnected tries again.
        if (IFToolBox.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            isRequestingUpdates = true;
        }
    }

    private void stopLocationUpdates() {
        if (isRequestingUpdates) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            isRequestingUpdates = false;
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        // A null location, which getLastKnownLocation passes when the client is disconnected or
        // permission is missing, leaves the stored values unchanged.
        if (location != null) {
            ApplicationSettings.setUserLatitude(this, String.valueOf(location.getLatitude()));
            ApplicationSettings.setUserLongitude(this, String.valueOf(location.getLongitude()));
            ApplicationSettings.setLocationAccuracy(this, String.valueOf(location.getAccuracy()));
            PLog.i(TAG, "Location info :: " + location);
        }
    }

    /**
     * Returns null if the client is missing, disconnected or lacks fine-location permission;
     * whatever it gets, including null, also goes to onLocationChanged, so a non-null fix is saved
     * right away.
     */
    public Location getLastKnownLocation() {

        Location location = null;
        if (googleApiClient != null && googleApiClient.isConnected()) {
            if (IFToolBox.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            }
        }
        PLog.i(TAG, "Last Known :: " + location);
        onLocationChanged(location);
        return location;
    }
}

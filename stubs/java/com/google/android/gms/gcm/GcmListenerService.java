// STAND-IN for com.google.android.gms:play-services-gcm (discontinued, not served by any registry
// here). No push server reaches this machine, so messages are delivered by starting the service.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in GCM receiver service. Starting it with an intent delivers one message: the "from"
 * extra is the sender and all extras are the message data, handed to onMessageReceived on the
 * main thread.
 */
public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            onMessageReceived(data.getString("from"), data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

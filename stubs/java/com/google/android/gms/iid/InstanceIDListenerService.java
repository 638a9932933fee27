// STAND-IN for com.google.android.gms:play-services-iid (discontinued, not served by any registry
// here). Nothing on this machine refreshes tokens; onTokenRefresh runs when called.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in service told when the instance ID token changes.
 */
public abstract class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

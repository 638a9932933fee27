/*
 * When the instance ID token is refreshed, clears the stored push id and its registered flag
 * before asking AuthUtils to register the device again, so the old id is not kept marked as
 * registered.
 */
package com.branevia.mobile.services;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.auth.AuthUtils;

public class PNotificationIdUpdater extends InstanceIDListenerService {

    private static final String TAG = "PNotificationIdUpdater";

    @Override
    public void onTokenRefresh() {
        ApplicationSettings.setPushIdResgisgtered(this, false);
        ApplicationSettings.setPushId(this, null);
        (new AuthUtils(this)).registerDeviceForPushNotification();
        PLog.i(TAG, "Push Id updated");
    }

}

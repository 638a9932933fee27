/*
 * Handles incoming push messages by reading a title and text from the data bundle. While an
 * IFActivity screen is visible, it shows them as an in-app dialog; otherwise it posts a system
 * notification and also stores them in IFActivity to show later. The notification uses one fixed
 * id, so a newer push replaces an older one still in the tray. Tapping it reopens the current
 * page's activity, or the app's launch activity if that cannot be resolved.
 */
package com.branevia.mobile.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFActivity;
import com.branevia.mobile.utils.PLog;

public class PNotificationReceiver extends GcmListenerService {
    static final String TAG = "PNotificationReceiver";

    NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    /**
     * Set to this service on each message so sendNotification can build with it.
     */
    Context ctx;

    public static final int NOTIFICATION_ID = 125;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);
        ctx = this;

        PLog.i(TAG, "Push received from server");

        // Post notification of received message.
        String title = data.getString("ppnotification_title");
        // Either key may be missing, which gives a null title or text.
        String message = data.getString("ppnotification");
        if (IFActivity.isVisible()) {
            IFActivity.showPushDialogue(title, message);
        } else {
            sendNotification(title, message);
            IFActivity.setDelayedPushData(title, message);
        }
    }

    private void sendNotification(String title, String message) {

        mBuilder =
                new NotificationCompat.Builder(ctx)
                        .setSmallIcon(getIcon())
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setVibrate(new long[]{0, 300, 1000, 300, 1000, 300, 1000, 300, 1000})
                        .setPriority(Notification.PRIORITY_MAX)
                        .setContentText(message);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setColor(ContextCompat.getColor(ctx, R.color.info_first_primary));
        }

        Intent notificationIntent;

        try {
            // Any exception here, such as a null current page, falls through to the package launch
            // intent.
            notificationIntent = new Intent(ctx, IFActivity.getCurrentPage().getClass());
            // SINGLE_TOP reuses that activity if it is already on top instead of opening a second
            // copy.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } catch (Exception e) {
            notificationIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            // CLEAR_TOP finishes any activities above an existing instance of the launch activity.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // Request code 0 with UPDATE_CURRENT makes each push overwrite the previous pending
        // intent's contents instead of adding another.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);

        mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

    }

    private int getIcon() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Next I test if the device is running Lollipop then I display
            // the silhouette icon
            return R.drawable.ic_notification;
        } else {
            // On all previous versions of android I will display my launcher
            return R.drawable.ic_launcher;
        }
    }

}

/*
 * On each broadcast, posts the expiry reminder with id 1 and a vibration, plus a sound picked from
 * the operator settings when reminder sound is enabled; tapping it opens SplashActivity. It then
 * starts LockScreenAlert directly so the dialog appears as well. LogoutReceiver posts the same id,
 * so whichever fires later replaces the other's notification.
 */
package com.branevia.mobile.services;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.branevia.mobile.R;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.activities.SplashActivity;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.PLog;

import java.lang.reflect.Field;

public class ReminderReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context ctx, Intent i) {
		PLog.i("ReminderReceiver", "broadcast received!!");
		generateReminderNotification(ctx, 1); //fire notification
	}

	private void generateReminderNotification(Context ctx, int notificationId) {
		generateNotification(ctx, notificationId, StringUtil.getString(R.string.reminder_title), StringUtil.getString(R.string.notification_expires));
	}

	private void generateNotification(Context context, int notificationId, String title, String message) {
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, new Intent(context, SplashActivity.class),flags);
		Intent dialog = new Intent();
		// The component is named by the package string from resources together with
		// LockScreenAlert's class name.
		dialog.setClassName(context.getString(R.string.app_package), LockScreenAlert.class.getName());
		dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent.getActivity(context, 0, dialog, PendingIntent.FLAG_UPDATE_CURRENT);

		// Starts at once, then four 300 ms pulses separated by 1000 ms pauses, the same shape as
		// LogoutReceiver.
		long[] patternVibration = {0,300,1000,300,1000,300,1000,300,1000};

        Context appContext = context.getApplicationContext();
        String pkg = appContext.getPackageName();
		Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); // default

        try {
            String notificationSound = IFToolBox.getOperatorSettings(TransitApplication.getCustomAppContext()).getNotificationSound();

            // load the operator's raw sound resource unless the device default is configured
            if(!notificationSound.equals("device_default")) {
                Class<?> res = R.raw.class;
                Field field = res.getField(notificationSound);
                int drawableId = field.getInt(null);
                defaultRingtoneUri = Uri.parse("android.resource://" + pkg + "/" + drawableId);
            }
        } catch (Exception e) {
            defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); // default
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title) //
				.setContentText(message) //
				.setTicker(message) //
				.setVibrate(patternVibration) //
				.setPriority(Notification.PRIORITY_MAX);

		// The chosen sound is attached only when reminder sound is enabled; otherwise the
		// notification sets no sound of its own, but it still vibrates.
		if (ApplicationSettings.isEnabledReminderSound(context)) {
			mBuilder.setSound(defaultRingtoneUri);
		}
		
		mBuilder.setContentIntent(pIntent);

		// Automatically dismiss the notification when it is touched
		mBuilder.setAutoCancel(true);

		// Find a NotificationManager to handle our notification
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Pulls the notification up
    	mNotificationManager.notify(notificationId, mBuilder.build());

    	KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		myKM.inKeyguardRestrictedInputMode();
		// Launches the alert activity on every reminder; the NEW_TASK flag set above is needed
		// because a receiver context has no task of its own.
		context.startActivity(dialog);

	}
}

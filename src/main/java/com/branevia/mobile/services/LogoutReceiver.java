/*
 * On any broadcast, posts the expiry reminder notification with id 1, a sound and a repeating
 * vibration, opening SplashActivity when tapped. While the keyguard is active it also launches
 * LockScreenAlert. ReminderReceiver posts the same id, so whichever fires later replaces the
 * other's notification.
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
import com.branevia.mobile.activities.SplashActivity;
import com.branevia.mobile.i18n.StringUtil;

public class LogoutReceiver extends BroadcastReceiver  {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		generateReminderNotification(ctx, 1); //fire notification
	}
	
	private void generateReminderNotification(Context ctx, int notificationId) {
		generateNotification(ctx,notificationId,StringUtil.getString(R.string.reminder_title),StringUtil.getString(R.string.notification_expires));
	}

	private void generateNotification(Context ctx, int notificationId, String title, String text) {

		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent for
		// SplashActivity and updates it instead of creating another.
		PendingIntent pIntent = PendingIntent.getActivity(ctx, 0, new Intent(ctx, SplashActivity.class),flags);
		Intent dialog = new Intent();
		dialog.setClassName(ctx.getString(R.string.app_package), LockScreenAlert.class.getName());
		// NEW_TASK is required because a receiver context has no activity task; SINGLE_TOP and
		// CLEAR_TOP reuse an alert already showing instead of stacking another.
		dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent.getActivity(ctx, 0, dialog, PendingIntent.FLAG_UPDATE_CURRENT);

		Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title) //
				.setContentText(text) //
				.setTicker(text) //
				.setVibrate(new long[] { 0, 300, 1000, 300, 1000, 300, 1000, 300, 1000 }) //
				.setSound(defaultRingtoneUri) //
				.setPriority(Notification.PRIORITY_MAX);

		mBuilder.setContentIntent(pIntent);

		// Automatically dismiss the notification when it is touched
		mBuilder.setAutoCancel(true);

		// Find a NotificationManager to handle our notification
		NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		// Pulls the notification up
		mNotificationManager.notify(notificationId, mBuilder.build());

		KeyguardManager myKM = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
		// On an unlocked device only the notification appears.
		if (myKM.inKeyguardRestrictedInputMode()) {
			// it is locked
			ctx.startActivity(dialog);
		}
	}

	
	
}

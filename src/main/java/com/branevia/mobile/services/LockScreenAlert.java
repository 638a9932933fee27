/*
 * Shows a reminder dialog that cannot be cancelled and finishes when OK is pressed; its window is
 * flagged to appear over the lock screen and turn the screen on, which lets the reminder receivers
 * show it on a locked device.
 */
package com.branevia.mobile.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.branevia.mobile.R;
import com.branevia.mobile.i18n.StringUtil;

public class LockScreenAlert extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		new AlertDialog.Builder(this).setTitle(StringUtil.getString(R.string.reminder_title)).setMessage(StringUtil.getString(R.string.notification_expires)).setPositiveButton(R.string.ok,

		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Pressing OK is the only way out, since setCancelable(false) stops the back key
				// from dismissing the dialog.
				finish();
			}
		}).setCancelable(false).setIcon(R.drawable.ic_launcher).show();

	}

	@Override
	public void onAttachedToWindow() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

	}

}

/*
 * Email variant of verification. startVerification sends the session's email with an empty phone
 * prefix and number on a background thread. verifyCode checks a code against the stored email on
 * the caller's own thread. Both report every result through onSuccess.
 */
package com.branevia.mobile.utils.auth;

import android.content.Context;

import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.AuthCallback;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Session;

public class EmailAuthUtils extends AuthUtils {

	public EmailAuthUtils(Context ctx) {
		super(ctx);
	}

	public void startVerification(final AuthCallback<APIResponse> cb) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				APIResponse response = API.startVerification(Session.getVerificationMethod(), "", "", Session.getEmail(),
						ApplicationSettings.getSessionKey(context));

				cb.onSuccess(response);
			}

		}).start();
	}

	/**
	 * Runs the API call synchronously on whatever thread calls it.
	 */
	public void verifyCode(AuthCallback<APIResponse> callback, String code) {
		APIResponse response = API.verifyCodeEmail(ApplicationSettings.getEmail(context), code,
				ApplicationSettings.getSessionKey(context));
		callback.onSuccess(response);
	}

}

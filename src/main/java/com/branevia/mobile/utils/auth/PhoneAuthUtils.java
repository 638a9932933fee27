/*
 * Phone variant of verification. It reads the device's own number, optionally confirms it in a
 * Yes/No dialog, stores a digits-only form, then starts verification by call or text. All methods
 * except verifyCode run their API call on a new thread. Every API result goes to onSuccess, so
 * callers inspect the response themselves.
 */
package com.branevia.mobile.utils.auth;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.branevia.mobile.R;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.AuthCallback;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.PDialog;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.Session;
import com.branevia.mobile.utils.ui.ViewUtils;

public class PhoneAuthUtils extends AuthUtils {

	public PhoneAuthUtils(Context ctx) {
		super(ctx);
	}

	/**
	 * Retrieves the current phone number from the TelephonyManager, with a
	 * leading "1" or "+1" removed.
	 * 
	 * @return String Empty if no phone number was found.
	 */
	public String getCurrentPhoneNumber() {
		TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String phone = tMgr.getLine1Number();
		

		// A null or empty line number skips the trimming, and the method then returns "".
		if (phone != null && !TextUtils.isEmpty(phone)) {

			// Strips a leading country code 1. For example, "15551234567" (11 chars) becomes
			// "5551234567", and "+15551234567" (12 chars) also becomes "5551234567". Numbers of
			// other lengths are returned unchanged.
			if (phone.length() == 11 && phone.substring(0, 1).equals("1")) {
				phone = phone.substring(1);
			}

			if (phone.length() == 12 && phone.substring(0, 2).equals("+1")) {
				phone = phone.substring(2);
			}
		}

		PLog.i("phone = " + phone);

		return phone == null ? "" : phone;
	}
	
	
	public void verifyPhoneNumber(final AuthCallback<APIResponse> cb) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Reads the prefix and number from Session, so verify must store them before this
				// is called.
				APIResponse resp = API.startVerification(Session.getVerificationMethod(),
						Session.getPhonePrefix(), Session.getPhoneNumber(), ApplicationSettings.getSessionKey(context));

				cb.onSuccess(resp);
			}

		}).start();
	}
	
	public void getPhoneNumberStatus(final String phoneNumber, final AuthCallback<APIResponse> cb) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				
				
				APIResponse status = API.getPhoneNumberStatus(phoneNumber, ApplicationSettings.getSessionKey(context));
				cb.onSuccess(status);
			}

		}).start();
	}

	/**
	 * Synchronous like the email variant: the callback runs on the caller's thread.
	 */
	public void verifyCode(AuthCallback<APIResponse> callback, String phoneNumber, String code) {
		APIResponse response = API.verifyCode(phoneNumber, code, ApplicationSettings.getSessionKey(context));
		callback.onSuccess(response);
	}
	
	public void confirmPhoneNumber(final AuthCallback<APIResponse> verificationCallback, final String phoneNumber, final String prefix, boolean confirm, final Runnable onCancel) {
		// Cleared before any dialog appears, so an abandoned or cancelled confirmation leaves the
		// account unverified.
		ApplicationSettings.setVerified(context, false);
		
		// The message names the formatted number and says whether it will be called (CALL) or
		// texted (any other method).
		String text = Session.getVerificationMethod() == API.VerificationMethod.CALL ?
				StringUtil.getString(R.string.mvw_call_confirm, new Object[] { ViewUtils.formatPhoneNumber(phoneNumber) } )
				: StringUtil.getString(R.string.mvw_text_confirm, new Object[] { ViewUtils.formatPhoneNumber(phoneNumber) } );
		
		
		// With confirm true, Yes runs verify and No runs onCancel. With confirm false,
		// verification starts at once and onCancel is never used.
		if (confirm) {			
			PDialog phoneConfirm = new PDialog((Activity) context, 0, 
					StringUtil.getString(R.string.mvw_please_confirm),  text, 
					new Runnable() {
				
				@Override
				public void run() {
					verify(phoneNumber, prefix, verificationCallback);
				}
			}, onCancel);
			phoneConfirm.setPositiveButtonText(StringUtil.getString(R.string.yes));
			phoneConfirm.setNegativeButtonText(StringUtil.getString(R.string.no));
					
			phoneConfirm.show();
		} else {
			verify(phoneNumber, prefix, verificationCallback);
		}
	}
	
	/**
	 * Stores the digits-only number and the prefix in both Session and settings before starting
	 * verification, because verifyPhoneNumber reads them from Session on its worker thread.
	 */
	private void verify(String phoneNumber, String prefix, final AuthCallback<APIResponse> cb) {
		final String cleanedPhoneNumber = cleanNumber(phoneNumber);
		
		Session.setPhoneNumber(cleanedPhoneNumber);
		ApplicationSettings.setPhoneNumber(context, cleanedPhoneNumber);
		
		Session.setPhonePrefix(prefix);
		ApplicationSettings.setPhonePrefix(context, prefix);
		
		verifyPhoneNumber(new AuthCallback<APIResponse>() {
			
			@Override
			public void onSuccess(APIResponse object) {				
				cb.onSuccess(object);
			}
			
			@Override
			public void onFailure(APIResponse err) {}
		});
	}
	
	/**
	 * Keeps only the digits 0 to 9. For example, "(555) 123-4567" becomes "5551234567", and a null
	 * number gives "".
	 */
	public static String cleanNumber(String phoneNumber) {
		return phoneNumber != null ? phoneNumber.replaceAll("[^0-9]", "") : "";
	}
}

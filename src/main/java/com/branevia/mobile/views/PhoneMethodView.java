/*
 * Login screen that lets the user have a phone number verified by SMS or by call. A tap records
 * the chosen method in Session, spins that button, blocks the other and the back and cancel
 * buttons, then asks PhoneAuthUtils to confirm the number with the stored prefix. The reply is
 * handled on the UI thread: a JSON status of 200 moves forward to the verification code view,
 * while a rejection flags the sign-in method view and presses back. setReceiver and setPhoneNumber
 * must be called before a button is tapped.
 */
package com.branevia.mobile.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.branevia.mobile.R;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.AuthCallback;
import com.branevia.mobile.api.Response;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.interfaces.LoginEventReceiver;
import com.branevia.mobile.interfaces.LoginReceiver;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Session;
import com.branevia.mobile.utils.auth.PhoneAuthUtils;

import org.json.JSONObject;

public class PhoneMethodView extends LoginView<LoginReceiver> implements LoginEventReceiver {

	SpinnerButton textButton;
	SpinnerButton callButton;
	
	/**
	 * Passed unchanged to confirmPhoneNumber and later to the code view.
	 */
	String phoneNumber;
	
	PhoneAuthUtils pau;
	
	public PhoneMethodView(Context context) {
		super(context);
		// The base constructors do not call init, so each constructor here does.
		init();
	}
	
	public PhoneMethodView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public PhoneMethodView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	@Override
	public void init() {
		
		inflate(getContext(), R.layout.view_phonemethod, this);
		
		pau = new PhoneAuthUtils(getContext());
		
		textButton = (SpinnerButton)findViewById(R.id.spm_text_button);
		textButton.setBaseText(StringUtil.getString(R.string.info_first_verification_text));
		textButton.setSpinText(StringUtil.getString(R.string.info_first_verification_text_loading));
		callButton = (SpinnerButton)findViewById(R.id.spm_call_button);
		callButton.setBaseText(StringUtil.getString(R.string.info_first_verification_call));
		callButton.setSpinText(StringUtil.getString(R.string.info_first_verification_call_loading));
		
		textButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The other button is made unclickable so only one method is requested at a time.
				textButton.startSpinner(false);
				callButton.setClickable(false);
				
				Session.setVerificationMethod(API.VerificationMethod.SMS);
				
				beginVerification();
				
			}
			
		});
		
		callButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			
				callButton.startSpinner(false);
				textButton.setClickable(false);
				
				Session.setVerificationMethod(API.VerificationMethod.CALL);
				
				beginVerification();
				
			}
			
		});
		
	}
	
	private void beginVerification() {
		
		String prefix = ApplicationSettings.getPhonePrefix(getContext());
		
		// Back and cancel stay disabled while the request runs; onVerificationResponse enables
		// them again.
		findViewById(R.id.spm_back_button).setEnabled(false);
		findViewById(R.id.spm_cancel_button).setEnabled(false);
		
		pau.confirmPhoneNumber(new AuthCallback<APIResponse>() {

			@Override
			public void onSuccess(final APIResponse response) {
				
				((Activity)getContext()).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						
						textButton.stopSpinning();
						callButton.stopSpinning();
						onVerificationResponse(response);
						
					}
					
				});
				
			}

			@Override
			public void onFailure(final APIResponse error) {
			
			}
			
		}, phoneNumber, prefix, false, null);
		
	}
	
	private void onVerificationResponse(APIResponse response) {
		
		boolean restart = false;
		
		// SUCCESS means the request completed; the JSON "status" field then decides the outcome.
		if (response.status == Response.RequestStatus.SUCCESS) {
			
			JSONObject obj = response.response;
			
			try {
				
				int status = obj.getInt("status");
				
				// E.g. {"status":200} flows forward to the code view, while {"status":400} flags
				// the sign-in view and restarts.
				if (status == 200) {
				
					// Views are fetched from the receiver by name and cast, so the receiver must
					// return these types.
					VerificationCodeView verificationCodeView = (VerificationCodeView)receiver.getViewForName("verificationCodeView");
					
					verificationCodeView.setInputName(phoneNumber);
					
					receiver.flowStep(FlowDirection.FORWARD, verificationCodeView, this);
					
				} else {
					
					SigninMethodView currentView = (SigninMethodView)receiver.getViewForName("signinMethodView");
					currentView.setInvalidResponse(true);
					restart = true;
					
				}
				
				findViewById(R.id.spm_back_button).setEnabled(true);
				findViewById(R.id.spm_cancel_button).setEnabled(true);
				
			} catch (Exception e) { }
		
		} else {
			
			// A failed request with a body counts as a rejection; with no body it is taken as lost
			// connectivity, shown in a toast, and the view stays put.
			if (response.response != null) {
				
				SigninMethodView currentView = (SigninMethodView)receiver.getViewForName("signinMethodView");
				currentView.setInvalidResponse(true);
				restart = true;
				
			} else {
				
				PToaster.makeToast(getContext(), this, StringUtil.getString(R.string.no_internet), PToaster.ToastType.ERROR);
				
			}
			
		}
		
		findViewById(R.id.spm_back_button).setEnabled(true);
		findViewById(R.id.spm_cancel_button).setEnabled(true);
		
		if (restart) {
			
			// Restarting goes through the back button's own click handling.
			findViewById(R.id.spm_back_button).performClick();
			
		}
		
	}
	
	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/**
	 * Both LoginEventReceiver hooks do nothing in this view.
	 */
	@Override
	public void viewDidEnter() {
	
	}
	
	@Override
	public void viewDidExit() {
		
	}

}

package com.branevia.mobile.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.api.API.VerificationMethod;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.AuthCallback;
import com.branevia.mobile.api.Response.RequestStatus;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.interfaces.LoginEventReceiver;
import com.branevia.mobile.interfaces.LoginReceiver;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.transit.utils.PToaster.ToastType;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.Session;
import com.branevia.mobile.utils.auth.AuthUtils;
import com.branevia.mobile.utils.auth.EmailAuthUtils;
import com.branevia.mobile.utils.auth.PhoneAuthUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This view lets the user enter the verification code that was sent to their
 * phone or email address, and lets them request the code again.
 * 
 */
public class VerificationCodeView extends LoginView<LoginReceiver> implements LoginEventReceiver {

	/**
	 * Until setInputName is called, the title is formatted with an empty contact.
	 */
	String title = StringUtil.getString(R.string.info_first_verification_alert_message, new Object[] {""});
	
	/** Input for the verification code */
	EditText codeInput;

	/** The verify button */
	SpinnerButton submitButton;

	/** The cancel button */
	Button cancelButton;
	
	/** Account settings for this operator */
	OperatorSettings operatorSettings;
	AuthUtils au;

	/** Handler and runnable for retry link */
	Handler retryHandler = new Handler();
	Button retry;
	/**
	 * This runs after a retry completes, on failure, or RETRY_DELAY after the view is entered. It
	 * restores the underlined, enabled retry link and fades it in over 500 ms.
	 */
	Runnable retryRunnable = new Runnable() {
		public void run() {
			retry.setText(StringUtil.getString(R.string.info_first_verification_retry));
			retry.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
			retry.setEnabled(true);
			IFToolBox.fadeIn(retry, 500);
		}
	};
	/**
	 * This is in milliseconds: 10000 ms means the retry link comes back 10 s later.
	 */
	int RETRY_DELAY = 10000;

	/**
	 * Class constructor taking only a context. Uses the default layout.
	 * 
	 * @param context
	 */
	public VerificationCodeView(Context context) {
		super(context);
		init();
	}

	/**
	 * Class constructor taking a context and an attribute set. This constructor
	 * is used by the layout engine to construct a VerificationCodeView from a set of
	 * XML attributes.
	 * 
	 * @param context
	 * @param attrs
	 *            An attribute set which contains all the attributes declared in
	 *            XML for the view.
	 */
	public VerificationCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Class constructor taking a context, an attribute set and an integer
	 * representing a style reference. This constructor isn't used by the layout
	 * engine, but may be used by views inheriting from this one.
	 * 
	 * @param context
	 * @param attrs
	 *            An attribute set which contains all the attributes declared in
	 *            XML for the view.
	 * @param defStyle
	 *            A reference to a style.
	 */
	public VerificationCodeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * This is the init method called by all the constructors of
	 * VerificationCodeView. This inflates the view, looks up its inputs and
	 * sets up the submit and retry listeners.
	 */
	public void init() {

		// The layout must be inflated before the findViewById lookups below, or they return null.
		inflate(getContext(), R.layout.view_vericationcode, this);

		this.operatorSettings = IFToolBox.getOperatorSettings(this.getContext());
		this.au = new AuthUtils(this.getContext());
		
		/* Build them internal input references */
		this.codeInput = (EditText) this.findViewById(R.id.svc_code_field);
		this.retry =  (Button) this.findViewById(R.id.svc_retry_button);
		this.submitButton = (SpinnerButton) this.findViewById(R.id.svc_action_button);
		this.submitButton.setBaseText(StringUtil.getString(R.string.info_first_verification_button));
		this.submitButton.setSpinText(StringUtil.getString(R.string.info_first_verification_loading) + "...");
		this.cancelButton = (Button) this.findViewById(R.id.svc_cancel_button);

		// Key events for when we press done while in the code text box
		final Context ctx = getContext();

		codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Returning performClick's result marks the Done action as handled when the
					// click listener ran.
					return submitButton.performClick();
				}
				return false;
			}
		});

		// Button to submit the verification code
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				View currentFocus = ((Activity) ctx).getCurrentFocus();
				if (currentFocus != null) {
					InputMethodManager inputMethodManager = (InputMethodManager) ctx
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}

				verifyCode();
			}
		});
		
		// Retry link requests the verification code again
		retry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The link is disabled and its paint flags cleared, which removes the underline,
				// so the code cannot be requested twice while a request is in flight.
				retry.setEnabled(false);
				retry.setPaintFlags(0);
				VerificationMethod verificationMethod = Session.getVerificationMethod();
				// CALL and SMS resend through the phone number. Every other method resends by
				// email.
				if(verificationMethod == VerificationMethod.CALL || verificationMethod == VerificationMethod.SMS) {
					retry.setText(StringUtil.getString(verificationMethod == VerificationMethod.CALL ? R.string.info_first_verification_call_loading : R.string.info_first_verification_text_loading) + " ..");  

					PhoneAuthUtils pau = new PhoneAuthUtils(getContext());
					AuthCallback<APIResponse> cb = new AuthCallback<APIResponse>() {
						@Override
						public void onSuccess(APIResponse response) {
							((Activity)getContext()).runOnUiThread(new Runnable() {
								@Override public void run() {
									// On success the link is hidden and only brought back by
									// retryRunnable after RETRY_DELAY.
									retry.setVisibility(View.GONE);
									retryHandler.postDelayed(retryRunnable, RETRY_DELAY);
								}
							});
						}
	
						@Override
						public void onFailure(APIResponse response) {
							// On failure the link comes back at once. retryHandler was created on
							// the thread that built the view, so the runnable runs there.
							retryHandler.post(retryRunnable);
						}
					};
					
					pau.confirmPhoneNumber(cb, ApplicationSettings.getPhoneNumber(getContext()), ApplicationSettings.getPhonePrefix(getContext()), false, null);

				}
				else{
					retry.setText(StringUtil.getString(R.string.please_wait) + " ..");  
					
					EmailAuthUtils eau = new EmailAuthUtils(getContext());
					AuthCallback<APIResponse> cb = new AuthCallback<APIResponse>() {
						@Override
						public void onSuccess(APIResponse response) {
							((Activity)getContext()).runOnUiThread(new Runnable() {
								@Override public void run() {
									retry.setVisibility(View.GONE);
									retryHandler.postDelayed(retryRunnable, RETRY_DELAY);
								}
							});
						}
	
						@Override
						public void onFailure(APIResponse response) {
							retryHandler.post(retryRunnable);
						}
					};
					
					eau.startVerification(cb);
				}
			}
		});
	}

	/** 
	 * Get method for the contact the code was sent to.
	 * @return The contact string set through setInputName.
	 */
	String contactString = "";
	public String getInputName(){
		return this.contactString;
	}
	
	/**
	 * Pass in the input name so we can label the title of the view accordingly and submit verification.
	 * @param contactString The phone number or email address the code was sent to
	 */
	public void setInputName(String contactString){
		this.contactString = contactString;
		// The title message is formatted with the phone number or email the code went to.
		this.title = StringUtil.getString(R.string.info_first_verification_alert_message, new String[] {contactString});
		TextView titleTV = (TextView)this.findViewById(R.id.svc_verification_title);
		titleTV.setText(title);
	}
	
	/**
	 * Checks the entered code locally and, if it passes, sends it to the
	 * server by phone or email verification on a background thread.
	 */
	private void verifyCode() {
		submitButton.startSpinner(false);
		
		final String code = this.codeInput.getText().toString();
		
		// The code must be exactly 3 characters before any other check. A wrong length stops the
		// spinner and shows the error without touching the network.
		if(code.length() != 3){
			this.codeInput.setError(StringUtil.getString(R.string.cvw_invalid_code_title));
			this.codeInput.announceForAccessibility(StringUtil.getString(R.string.cvw_invalid_code_title));
			submitButton.stopSpinning();
			return;
		}
		
		final VerificationMethod vm = Session.getVerificationMethod();
		if(au.isVerificationCodeValid(code)) {
			// The verify request runs on a new thread. Every UI change that follows is posted back
			// with runOnUiThread in onVerificationResponse.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					if(vm == VerificationMethod.CALL || vm == VerificationMethod.SMS){
		
						PhoneAuthUtils pau = new PhoneAuthUtils(getContext());
						AuthCallback<APIResponse>cb = new AuthCallback<APIResponse>() {
							@Override
							public void onSuccess(APIResponse response) {
								onVerificationResponse(response);
							}
		
							@Override
							public void onFailure(APIResponse response) {
								return;
							}
						};
		
						// Phone verification sends the cleaned number with the code. Email
						// verification sends only the code.
						pau.verifyCode(cb, PhoneAuthUtils.cleanNumber(contactString), code);
					} else {
						EmailAuthUtils eau = new EmailAuthUtils(getContext());
						AuthCallback<APIResponse>cb = new AuthCallback<APIResponse>() {
							@Override
							public void onSuccess(APIResponse response) {
								onVerificationResponse(response);
							}
		
							@Override
							public void onFailure(APIResponse response) {
								return;
							}
						};
		
						eau.verifyCode(cb, code);
					}
				}
			});
			t.start();
		
		} else {
			this.codeInput.setError(StringUtil.getString(R.string.cvw_invalid_code_title));
			this.codeInput.announceForAccessibility(StringUtil.getString(R.string.cvw_invalid_code_title));
			submitButton.stopSpinning();
			return;
		}
	}
	
	/**
	 * Handle the verification response. The status is one of the following:<br>
	 * <br>
	 * <ol>
	 * <li>200: code accepted, store the verification data and continue</li>
	 * <li>404: code rejected, show the invalid code error</li>
	 * </ol> 
	 * 
	 * @param response
	 */
	private void onVerificationResponse(APIResponse response) {
		// A FAILURE status means no usable reply from the server, so the spinner stops and a
		// no-internet toast is shown instead of a code error.
		if (response.status == RequestStatus.FAILURE) {
			((Activity) getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					submitButton.stopSpinning();
					
					PToaster.makeToast(getContext(), VerificationCodeView.this, StringUtil.getString(R.string.no_internet), ToastType.ERROR);
				}
			});
			return;
		}

		JSONObject body = response.response;
		final Context context = getContext();
		if(body != null) {
			try {
				// getInt throws JSONException if "status" is missing, and the catch below swallows
				// it. Statuses other than 200 and 404 stop the spinner and show an error toast.
				int status = body.getInt("status");
				if (status == 200) {
					// This existing parker just validated his phone number
					
					JSONObject data = (JSONObject)body.opt("data");

					// The verified flag is written before the "ppverifiedparker", "haspin",
					// "phoneid" and "parkerid" reads. Any of those keys missing throws into the
					// catch below, and nextStep is then not reached.
					ApplicationSettings.setVerified(context, true);
					ApplicationSettings.setVerificationKey(context, data.getString("ppverifiedparker"));
					boolean haspin = data.getBoolean("haspin");
					if(haspin) {
						Log.i("User has PIN", "setting credentials");
						// We can try to find their credentials!
						String phoneId = data.getString("phoneid");
						String parkerId = data.getString("parkerid");
						// optString with a null default lets a missing email pass through as null.
						// The length > 3 test then treats it as no email address.
						String emailAddress = data.optString("emailaddress", null);
						
						// An empty phone id leaves the stored phone id unchanged rather than
						// clearing it.
						if(phoneId.length() > 0) {
							ApplicationSettings.setPhoneId(context, phoneId);
						}

						ApplicationSettings.setParkerId(context, parkerId);
						ApplicationSettings.setHasPin(context, true);
						if(emailAddress != null && emailAddress.length() > 3){
							ApplicationSettings.setHasEmailAddress(context, true);
							ApplicationSettings.setEmail(context, emailAddress);
						} else {
							ApplicationSettings.setHasEmailAddress(context, false);
							ApplicationSettings.setEmail(context, null);
						}
						// A signup flow that reaches a parker with a PIN shows a warning toast
						// before the credentials are set.
						if(getReceiver().isSignupFlow()) {
							PToaster.makeToast(getContext(), (ViewGroup)((Activity)getContext()).getWindow().getDecorView(), StringUtil.getString(R.string.cvw_reload), ToastType.WARNING);
						}
						AuthUtils.setCredentialsPostVerification(data, context);
					} else {
						// Without a PIN this is a new parker. nextStep sees hasPin false and sends
						// the flow to the PIN view as a new user.
						getReceiver().setSignupFlow(true);
						// They do not have a pin so they haven't signed up.
						ApplicationSettings.setHasPin(context, false);
					}
					((Activity) getContext()).runOnUiThread(new Runnable() {
						@Override public void run() {
							nextStep();
						}
					});					
				} else if (status == 404) {
					// The code was rejected, so show the invalid code error
					((Activity)getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							submitButton.stopSpinning();
							codeInput.setError(StringUtil.getString(R.string.cvw_invalid_code_title));
							codeInput.announceForAccessibility(StringUtil.getString(R.string.cvw_invalid_code_title));
							return;
						}
					});
				} else {
					showRequestError(R.string.api_error_toast);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void showRequestError(final int messageId) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				submitButton.stopSpinning();
				PToaster.makeToast(getContext(), VerificationCodeView.this, StringUtil.getString(messageId), ToastType.ERROR);
			}
		});
	}

	public void nextStep(){
		// This reads the hasPin value that onVerificationResponse just stored.
		if(ApplicationSettings.getHasPin(getContext())){
			au.getParkerStatus(new AuthCallback<APIResponse>() {
				@Override
				public void onSuccess(APIResponse response) {
					parseParkerStatusResponse(response);
				}
				
				@Override
				public void onFailure(APIResponse response) {
					showRequestError(R.string.no_internet);
				}
			});
		} else{
			((PinView)receiver.getViewForName("pinCodeView")).setNewUser(true);
			receiver.flowStep(FlowDirection.FORWARD, receiver.getViewForName("pinCodeView"), this);
		}
	}
	
	private void parseParkerStatusResponse(APIResponse response) {
		JSONObject body = response.response;
		if(body == null) {
			Log.i("VerificationCodeView", "No JSON response");
			return;
		}
		
		try {
			if(body.has("data")) {
				JSONObject data = body.getJSONObject("data");
				// isNull is true both for an absent key and for JSON null, so either case stores
				// the default.
				if(!data.isNull("hasemailaddress")) {
					ApplicationSettings.setHasEmailAddress(getContext(), data.getBoolean("hasemailaddress"));
				} else {
					ApplicationSettings.setHasEmailAddress(getContext(), false);
				}
				if(!data.isNull("sendreminder")) {
					ApplicationSettings.setSendReminder(getContext(), data.getBoolean("sendreminder"));
				} else {
					ApplicationSettings.setSendReminder(getContext(), false);
				}
				if(!data.isNull("helpnumber")) {
					ApplicationSettings.setHelpNumber(getContext(), data.getString("helpnumber"));
				} else {
					ApplicationSettings.setHelpNumber(getContext(), "");
				}
			}
			if(body.has("data")) {
				
				JSONObject data = body.getJSONObject("data");
				// A missing or null "paypalapproved" stores false.
				if(!data.isNull("paypalapproved")) {
					ApplicationSettings.setpaypalAccountAdded(getContext(), data.getBoolean("paypalapproved"));
				} else {
					ApplicationSettings.setpaypalAccountAdded(getContext(), false);
				}
			}
			
			
			PLog.i("setting recent zones");
			final VerificationCodeView me = this;
			((Activity) getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					receiver.flowStep(FlowDirection.FORWARD, receiver.getViewForName("pinCodeView"), me);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	

	@Override
	public void viewDidEnter() {
		this.codeInput.requestFocus();
		// Entering the view clears any earlier code, error and spinner, then schedules the retry
		// link to appear RETRY_DELAY later.
		this.codeInput.setText("");
		this.codeInput.setError(null);
		this.submitButton.stopSpinning();
		if(retry != null) {
			retryHandler.postDelayed(retryRunnable, RETRY_DELAY);
		}

	}

	@Override
	public void viewDidExit() {
		// This cancels a pending retry re-show so it does not run after the view is left.
		retryHandler.removeCallbacks(retryRunnable);

	}

}

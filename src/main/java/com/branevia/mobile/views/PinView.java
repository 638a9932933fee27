/*
 * A PIN entry view for the login screen that runs one of three flows, chosen by the isNewUser and
 * isPinReset flags: creating a PIN with a confirmation field and saving the account, replacing a
 * PIN after a reset bypass was requested, or signing in with an existing PIN. A submit tap goes
 * through submitClickListener, which reads the PIN, calls validate to check it and start the
 * spinner, then calls AuthUtils. The replies arrive on AuthCallback objects, which post their
 * widget changes with runOnUiThread. A successful sign-in goes through
 * parseAuthenticationResponse, handleSuccess and loginComplete, which hands control to the
 * receiver's login callback or shows a toast. The owner sets the flags and the parent fragment,
 * then calls viewDidEnter so setViews relabels the screen for the current flow.
 */
package com.branevia.mobile.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.AuthCallback;
import com.branevia.mobile.fragments.LoginFragment;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.interfaces.FirebaseEventSender;
import com.branevia.mobile.interfaces.LoginEventReceiver;
import com.branevia.mobile.interfaces.LoginReceiver;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.auth.AuthUtils;
import com.branevia.mobile.utils.ui.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PinView extends LoginView<LoginReceiver> implements LoginEventReceiver {
    /**
     * The PIN read from codeInput on the last submit or app-switch tap; validate, authenticate and
     * the save and update calls all read this shared field rather than the widget.
     */
    String pin;
    /**
     * Filled from the bypassid of the reset-bypass check or by setBypassId; after a successful PIN
     * update it is passed to acceptedPinResetBypass.
     */
    String bypassId;

    AuthUtils au;

    LoginFragment parentFragment;

    EditText codeInput;
    EditText codeConfirmation;

    TextView title;
    TextView instruction;
    OperatorSettings operatorSettings;

    Button resetButton;
    Button backButton;
    Button cancelButton;

    /**
     * The flow flags; submitClickListener tests isNewUser before isPinReset, while setViews tests
     * isPinReset first.
     */
    boolean isNewUser = false;
    boolean isPinReset = false;
    /**
     * Refreshed on every viewDidEnter; hintSpeaker only speaks while it is true.
     */
    boolean accessibilityEnabled;

    SpinnerButton submitButton;

    /**
     * One callback shared by plain sign-in, the sign-in after a PIN reset and the app-switch
     * confirmation, so every one of these replies lands in the same success and failure handling.
     */
    AuthCallback<APIResponse> authCallback = new AuthCallback<APIResponse>() {
        @Override
        public void onSuccess(APIResponse result) {
             parseAuthenticationResponse(result);
        }

        @Override
        public void onFailure(final APIResponse result) {
            // Every failure first logs a LOGIN analytics event with success false, then branches
            // on errorcode; optInt gives 0 when the key is absent, which reaches the generic toast
            // branch.
            Bundle login = new Bundle();
            login.putString(FirebaseAnalytics.Param.METHOD, AuthUtils.getLoginMethod(getContext()));
            login.putBoolean("success", false);
            FirebaseAnalytics.getInstance(getContext()).logEvent(FirebaseAnalytics.Event.LOGIN, login);
            JSONObject response = result.response;
            try {
                int errorCode = response.optInt("errorcode");
                // Error code 206 is shown as an error on the PIN field and announced to screen
                // readers, and the user stays on the same screen.
                if (errorCode == 206) {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            submitButton.stopSpinning();
                            codeInput.setError(StringUtil.getString(R.string.lw_error_message));
                            codeInput.announceForAccessibility(StringUtil.getString(R.string.lw_error_message));
                        }
                    });
                }
                else if (errorCode == 856) {
                    // A missing changes_allowed counts as 0, which selects the locked branch
                    // below.
                    final int changesAllowed = ((JSONObject) response.opt("data")).optInt("changes_allowed", 0);
                    PLog.e("Transit App lock detected! Remaining chances: " + changesAllowed);
                    // With chances left, the screen becomes a switch prompt; for example
                    // changes_allowed 2 puts 2 into the message, and the OK button re-validates
                    // the PIN and calls authenticateAppSwitch.
                    if (changesAllowed > 0) {
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                title.setText(StringUtil.getString(R.string.transit_lw_app_lock_switch_title));
                                instruction.setText(StringUtil.getString(R.string.transit_lw_app_lock_switch_message, changesAllowed));
                                codeConfirmation.setVisibility(GONE);
                                submitButton.stopSpinning();
                                submitButton.setBaseText(StringUtil.getString(R.string.ok).toUpperCase());
                                // Replaces submitClickListener, so the next tap confirms the
                                // device switch instead of running the normal submit flow.
                                submitButton.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        PLog.e("User decided to switch App to new device!");
                                        pin = codeInput.getText().toString();
                                        if (validate()) {
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The switch request runs on a new thread and
                                                    // reports to authCallback, so its outcome is handled
                                                    // by this same onSuccess or onFailure.
                                                    au.authenticateAppSwitch(authCallback, pin);
                                                }
                                            }).start();
                                        }
                                    }
                                });

                                resetButton.setVisibility(GONE);
                                backButton.setVisibility(GONE);

                                // Moves accessibility focus to this view so a screen reader picks
                                // up the changed title and message.
                                performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, new Bundle());
                            }
                        });

                    }
                    else {
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // No chances left: both PIN fields are hidden, and the button
                                // dials the operator help number when one exists or otherwise acts
                                // like the back button.
                                title.setText(StringUtil.getString(R.string.transit_lw_app_lock_title));
                                instruction.setText(StringUtil.getString(R.string.info_first_app_lock_message, operatorSettings.getHelpnumber()));
                                codeInput.setVisibility(GONE);
                                codeConfirmation.setVisibility(GONE);
                                submitButton.stopSpinning();
                                submitButton.setBaseText(!TextUtils.isEmpty(operatorSettings.getHelpnumber()) ?
                                        StringUtil.getString(R.string.ha_call_us) : StringUtil.getString(R.string.ok));
                                submitButton.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (!TextUtils.isEmpty(operatorSettings.getHelpnumber())) {
                                            callHelp();
                                        }
                                        else {
                                            backButton.callOnClick();
                                        }
                                    }
                                });

                                // Back undoes the lock screen: viewDidEnter clears the fields and
                                // relabels them, then the submit and back listeners replaced above
                                // are restored, with the back listener taken from the parent
                                // fragment.
                                backButton.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        viewDidEnter();
                                        submitButton.setOnClickListener(submitClickListener);
                                        backButton.setOnClickListener(getParentFragment().getPinViewBackClickListener());
                                    }
                                });

                                resetButton.setVisibility(GONE);
                                backButton.setVisibility(VISIBLE);
                                cancelButton.setVisibility(GONE);


                                performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, new Bundle());
                            }
                        });

                    }
                }
                else {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any other code, including an absent one read as 0, only stops the
                            // spinner and shows an error toast.
                            submitButton.stopSpinning();
                            PToaster.makeToast(getContext(),
                                    (ViewGroup) getRootView(),
                                    StringUtil.getString(R.string.unknown_error_toast),
                                    PToaster.ToastType.ERROR);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * For screen reader users, tapping a field re-announces what it is for.
     */
    private View.OnClickListener hintSpeaker = new OnClickListener() {

        // Uses the content description when it is non-empty, otherwise the hint; returns null for
        // views that are not EditText or when both are empty.
        private String extractSpeech(View view) {
            String speech = null;
            if (view instanceof EditText) {
                CharSequence hint = ((EditText) view).getHint();
                CharSequence contentDescription = view.getContentDescription();
                if (TextUtils.isEmpty(contentDescription)) {
                    if (!TextUtils.isEmpty(hint)) {
                        speech = hint.toString();
                    }
                }
                else {
                    speech = contentDescription.toString();
                }
            }
            return speech;
        }

        @Override
        public void onClick(View view) {
            // Only a tap on a field that already has focus speaks.
            if (view.hasFocus() && accessibilityEnabled) {
                String speech = extractSpeech(view);
                if (speech != null)
                    announceForAccessibility(speech);
            }
        }
    };

    /**
     * Reads both fields, validates the PIN and then creates the account, updates the PIN or signs
     * in, depending on the flags.
     */
    private View.OnClickListener submitClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            pin = codeInput.getText().toString();
            String confirmationPin = codeConfirmation.getText().toString();

            // validate starts the spinner only on success; on failure it has already marked the
            // field, so nothing is left to undo.
            if (!validate())
                return;

            // A new user is checked before a PIN reset, and both flows need the confirmation to
            // match.
            if (isNewUser()) {
                Log.i("PinView", "Saving parker");
                // On a mismatch the confirmation field gets focus and the error, and the spinner
                // started by validate is stopped.
                if (!valuesMatch(pin, confirmationPin)) {
                    codeConfirmation.requestFocus();
                    codeConfirmation.setError(StringUtil.getString(R.string.cpw_try_again_message));
                    codeConfirmation.announceForAccessibility(StringUtil.getString(R.string.cpw_try_again_message));
                    submitButton.stopSpinning();
                }
                else {
                    // On success parseSaveParkerResponse stores the new ids and then signs in with
                    // the same PIN.
                    au.saveParker(new AuthCallback<APIResponse>() {
                        @Override
                        public void onSuccess(APIResponse result) {
                            parseSaveParkerResponse(result, pin);
                        }

                        @Override
                        public void onFailure(APIResponse result) {
                            ((Activity) getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    submitButton.stopSpinning();
                                }
                            });
                        }
                    }, pin);
                }
            }
            else if (isPinReset()) {
                if (!valuesMatch(pin, confirmationPin)) {
                    codeConfirmation.requestFocus();
                    codeConfirmation.setError(StringUtil.getString(R.string.cpw_try_again_message));
                    codeConfirmation.announceForAccessibility(StringUtil.getString(R.string.cpw_try_again_message));
                    submitButton.stopSpinning();
                }
                else {
                    // After the update succeeds, the bypass is acknowledged with no callback, and
                    // on the UI thread the reset flag is cleared before authenticate, so
                    // loginComplete will send its analytics event for this sign-in.
                    au.updateParker(new AuthCallback<APIResponse>() {
                        @Override
                        public void onSuccess(APIResponse result) {
                            au.acceptedPinResetBypass(null, bypassId);
                            ((Activity) getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    submitButton.stopSpinning();
                                    setPinReset(false);
                                    authenticate();
                                }
                            });
                        }

                        @Override
                        public void onFailure(APIResponse result) {

                        }
                    }, pin);
                }
            }
            else {
                // Plain sign-in with the PIN checked by validate.
                authenticate();
            }
        }
    };

    /**
     * Sends the pin field's value; the reply goes to authCallback.
     */
    private void authenticate() {
        au.authenticate(authCallback, pin);
    }

    /**
     * Sets the title, instruction, hints, field visibility, keyboard actions and button texts for
     * the current flow; call it after the flags change, which viewDidEnter does.
     */
    private void setViews() {
        // The keyboard Done action clicks the submit button, so a submit from the keyboard takes
        // the same path as a tap.
        TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE)
                    return submitButton.performClick();
                else
                    return false;
            }
        };

        if (isPinReset()) {
            title.setText(StringUtil.getString(R.string.lw_reset_pin_title));
            instruction.setText(StringUtil.getString(R.string.cpw_create_label));

            resetButton.setVisibility(GONE);
            codeInput.setHint(StringUtil.getString(R.string.evw_pin_empty_text));
            codeInput.setVisibility(VISIBLE);

            codeConfirmation.setHint(StringUtil.getString(R.string.cpw_confirm_pin_empty_text));
            codeConfirmation.setVisibility(VISIBLE);

            // In the two-field flows the PIN field's key moves to the next field with no listener,
            // so only Done on the confirmation field submits.
            codeInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            codeInput.setOnEditorActionListener(null);
            codeConfirmation.setImeOptions(EditorInfo.IME_ACTION_DONE);
            codeConfirmation.setOnEditorActionListener(editorListener);

            submitButton.setBaseText(StringUtil.getString(R.string.info_first_create_pin_save));
            submitButton.setSpinText(StringUtil.getString(R.string.info_first_create_pin_loading) + "...");
        }
        else if (isNewUser()) {
            title.setText(StringUtil.getString(R.string.cpw_window_title));
            instruction.setText(StringUtil.getString(R.string.cpw_create_label));
            codeInput.setHint(StringUtil.getString(R.string.evw_pin_empty_text));
            codeInput.setVisibility(VISIBLE);

            codeConfirmation.setHint(StringUtil.getString(R.string.cpw_confirm_pin_empty_text));
            codeConfirmation.setVisibility(VISIBLE);

            resetButton.setVisibility(GONE);

            codeInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            codeInput.setOnEditorActionListener(null);
            codeConfirmation.setImeOptions(EditorInfo.IME_ACTION_DONE);
            codeConfirmation.setOnEditorActionListener(editorListener);

            submitButton.setBaseText(StringUtil.getString(R.string.info_first_create_pin_save));
            submitButton.setSpinText(StringUtil.getString(R.string.info_first_create_pin_loading) + "...");
        }
        else {
            title.setText(StringUtil.getString(R.string.info_first_enter_pin_alert_title));
            instruction.setText(StringUtil.getString(R.string.lw_pin_label));
            resetButton.setVisibility(VISIBLE);
            codeInput.setHint(StringUtil.getString(R.string.lw_pin_hint_text));
            codeInput.setVisibility(VISIBLE);

            codeInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            codeInput.setOnEditorActionListener(editorListener);

            codeConfirmation.setVisibility(GONE);

            submitButton.setBaseText(StringUtil.getString(R.string.info_first_enter_pin_alert_submit));
            submitButton.setSpinText(StringUtil.getString(R.string.info_first_enter_pin_alert_loading) + "...");
        }

        // Back and cancel are shown in every flow, which undoes the hiding done in the app-lock
        // screens.
        backButton.setVisibility(VISIBLE);
        cancelButton.setVisibility(VISIBLE);
    }

    /**
     * On status 200 it stores data.ppsessiondata as the session key, logs a successful LOGIN
     * unless the parent fragment is in signup, and finishes through handleSuccess; the early
     * return keeps that path from logging the failure event at the end.
     */
    private void parseAuthenticationResponse(APIResponse result) {
        final JSONObject response = result.response;
        if (response != null) {
            try {
                // A status other than 200 skips straight to the failure event with no dialog; a
                // missing status makes getInt throw JSONException, which shows the API error
                // dialog and then logs the failure event.
                if (response.getInt("status") == 200) {
                    JSONObject data = (JSONObject) response.opt("data");
                    String sessionKey = data.getString("ppsessiondata");
                    ApplicationSettings.setSessionKey(getContext(), sessionKey);
                    if (!parentFragment.isSignup()) {
                        Bundle login = new Bundle();
                        login.putString(FirebaseAnalytics.Param.METHOD, AuthUtils.getLoginMethod(getContext()));
                        login.putBoolean("success", true);
                        FirebaseAnalytics.getInstance(getContext()).logEvent(FirebaseAnalytics.Event.LOGIN, login);
                    }
                    handleSuccess(data);
                    return;
                }
            } catch (JSONException e) {
                ViewUtils.showAPIErrorDialog((Activity) getContext());
            }
        }
        else {
            ViewUtils.showAPIErrorDialog((Activity) getContext());
        }

        Bundle login = new Bundle();
        login.putString(FirebaseAnalytics.Param.METHOD, AuthUtils.getLoginMethod(getContext()));
        login.putBoolean("success", false);
        FirebaseAnalytics.getInstance(getContext()).logEvent(FirebaseAnalytics.Event.LOGIN, login);
    }

    /**
     * The response data is not read here; auto-login is turned on before the login is completed.
     */
    private void handleSuccess(JSONObject data) {
        ApplicationSettings.setLoginAutomatically(getContext(), true);
        loginComplete();
    }

    /**
     * Each constructor calls init, which inflates the layout and looks up the child views; the
     * widget fields stay null until it has run.
     */
    public PinView(Context context) {
        super(context);
        init();
    }
    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Loads the operator settings, inflates R.layout.view_pin into this view, finds the children
     * and attaches the listeners.
     */
    @Override public void init() {
        operatorSettings = IFToolBox.getOperatorSettings(getContext());
        inflate(getContext(), R.layout.view_pin, this);
        title = (TextView) findViewById(R.id.pin_title);
        instruction = (TextView) findViewById(R.id.pin_verification_title);
        backButton = (Button) findViewById(R.id.pin_back_button);
        cancelButton = (Button) findViewById(R.id.pin_cancel_button);
        au = new AuthUtils(getContext());
        codeInput = (EditText) findViewById(R.id.pin_code_field);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // In the create and reset flows, typing the fourth character moves focus to the
                // confirmation field and announces its hint; the length must be exactly 4, so a
                // longer paste does not move focus.
                if ((isNewUser() || isPinReset()) && editable.length() == 4) {
                    codeConfirmation.requestFocus();
                    announceForAccessibility(codeConfirmation.getHint());
                }
            }
        });

        codeConfirmation = (EditText) findViewById(R.id.pin_code_field_confirm);
        submitButton = (SpinnerButton) findViewById(R.id.pin_action_button);
        resetButton = (Button) findViewById(R.id.pin_reset_button);
        resetButton.setText(StringUtil.getString(R.string.info_first_enter_pin_alert_reset));
        resetButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        // The reset button disables itself and shows a wait text, then asks AuthUtils for a
        // PIN-reset bypass; success stores the bypass id and asks the fragment to start the reset,
        // and failure asks it to open the card update screen.
        resetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                resetButton.setEnabled(false);
                resetButton.setPaintFlags(0);
                resetButton.setText(StringUtil.getString(R.string.please_wait) + " ..");
                au.checkForPinResetBypass(new AuthCallback<APIResponse>() {
                    @Override
                    public void onSuccess(APIResponse result) {
                        final JSONObject response = result.response;
                        try {
                            JSONObject data = response.optJSONObject("data");
                            if (data != null) {
                                // optString returns an empty string when bypassid is absent.
                                bypassId = data.optString("bypassid");
                            }
                            ((Activity) getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    parentFragment.initiatePinReset(false);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(APIResponse result) {
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                parentFragment.openCardUpdateActivity();
                            }
                        });
                    }
                });
            }
        });
        // Submit starts the normal flow; both fields speak their purpose on tap.
        submitButton.setOnClickListener(submitClickListener);
        codeInput.setOnClickListener(hintSpeaker);
        codeConfirmation.setOnClickListener(hintSpeaker);
    }

    /**
     * Runs each time the view is shown: it reads the accessibility state, stops the spinner,
     * clears both fields and their errors, focuses the PIN field, re-enables reset and applies
     * setViews.
     */
    @Override
    public void viewDidEnter() {
        accessibilityEnabled = ((AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled();
        submitButton.stopSpinning();
        codeInput.setError(null);
        codeInput.setText("");
        codeConfirmation.setError(null);
        // Clearing the Editable empties the confirmation text in place; the PIN field is emptied
        // by setting empty text.
        codeConfirmation.getText().clear();
        codeInput.requestFocus();
        resetButton.setEnabled(true);
        setViews();
    }

    @Override
    public void viewDidExit() {

    }

    /**
     * Resets the stored login attempts to "0" and stores the PIN taken from the field's current
     * text.
     */
    private void loginComplete() {
        ApplicationSettings.setLoginAttempts(getContext(), "0");
        String currentPin = codeInput.getText().toString();
        ApplicationSettings.setUserPin(getContext(), currentPin);

        if (!isPinReset()) {
            Bundle signUpOrLogin = new Bundle();
            // Skipped during a PIN reset; otherwise it sends SIGN_UP for a new user or LOGIN, with
            // method PHONE when a phone number is stored and EMAIL otherwise, through the hosting
            // context, which must implement FirebaseEventSender.
            signUpOrLogin.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, TextUtils.isEmpty(ApplicationSettings.getPhoneNumber(getContext())) ? "EMAIL" : "PHONE");
            ((FirebaseEventSender) getContext()).sendEvent(isNewUser() ? FirebaseAnalytics.Event.SIGN_UP : FirebaseAnalytics.Event.LOGIN, signUpOrLogin);
        }

        // With a login callback, the receiver is marked logged in and the callback runs on the UI
        // thread; without one, a success toast is shown on this view.
        if (receiver.getLoginCallback() != null) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("Login Complete", "Invoking callback");
                    AuthUtils.LoginCallback callback = receiver.getLoginCallback();
                    receiver.setLoggedIn(true);
                    callback.onLogin();
                }
            });
        }
        else {
            Log.i("Login Complete", "Making toast");
            PToaster.makeToast(getContext(), this, StringUtil.getString(R.string.info_first_signin_success), PToaster.ToastType.SUCCESS);
        }

    }

    public boolean isNewUser() {
        return this.isNewUser;
    }

    /**
     * Exact string equality; both values come from getText().toString(), so neither is null.
     */
    private boolean valuesMatch(String pin, String pinConfirmation) {
        return pin.equals(pinConfirmation);
    }

    /**
     * On status 200 it stores phoneid, parkerid and the has-PIN flag, then signs in with the same
     * PIN using its own callback, which goes straight to loginComplete without storing a session
     * key through parseAuthenticationResponse; other statuses only stop the spinner.
     */
    private void parseSaveParkerResponse(final APIResponse result, final String pin) {
        final JSONObject response = result.response;
        if (response != null) {
            try {
                if (response.getInt("status") == 200) {
                    JSONObject data = response.getJSONObject("data");
                    String phoneId = data.getString("phoneid");
                    String parkerId = data.getString("parkerid");
                    ApplicationSettings.setPhoneId(getContext(), phoneId);
                    ApplicationSettings.setParkerId(getContext(), parkerId);
                    ApplicationSettings.setHasPin(getContext(), true);
                    au.authenticate(new AuthCallback<APIResponse>() {
                        @Override
                        public void onSuccess(APIResponse result) {
                            loginComplete();
                        }

                        @Override
                        public void onFailure(APIResponse result) {
                            PToaster.makeToast(getContext(), PinView.this, StringUtil.getString(R.string.api_error_toast), PToaster.ToastType.ERROR);
                            ((Activity) getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    submitButton.stopSpinning();
                                }
                            });
                        }
                    }, pin);
                }
                else {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            submitButton.stopSpinning();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setNewUser(boolean isNewUser) {
        this.isNewUser = isNewUser;
    }

    public boolean isPinReset() {
        return isPinReset;
    }

    /**
     * A new value shows on screen only after the next viewDidEnter.
     */
    public void setPinReset(boolean isPinReset) {
        this.isPinReset = isPinReset;
    }

    public String getBypassId() {
        return bypassId;
    }

    public void setBypassId(String bypassId) {
        this.bypassId = bypassId;
    }

    public LoginFragment getParentFragment() {
        return parentFragment;
    }

    /**
     * The reset button, a successful sign-in, the help call and the lock screen's back action all
     * reach this fragment, so it must be set before the view is used.
     */
    public void setParentFragment(LoginFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    /**
     * Restores the label and underline that a reset tap replaced with the wait text, then sets
     * whether the button can be pressed.
     */
    public void setResetButtonEnabled(boolean isEnabled) {
        resetButton.setText(StringUtil.getString(R.string.lw_reset_button_title));
        resetButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        resetButton.setEnabled(isEnabled);
    }

    /**
     * Accepts any PIN of exactly 4 characters, so "123" fails and "1234" passes; on success it
     * hides the keyboard of the focused view and starts the spinner, which every later failure
     * path stops.
     */
    private boolean validate() {
        if (pin.length() != 4) {
            codeInput.requestFocus();
            codeInput.setError(StringUtil.getString(R.string.lw_invalid_pin_length));
            codeInput.announceForAccessibility(StringUtil.getString(R.string.lw_invalid_pin_length));
            return false;
        }

        View view = ((Activity) getContext()).getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        submitButton.startSpinner(false);
        return true;
    }

    /**
     * ACTION_DIAL opens the dialer with the help number filled in and does not place the call; the
     * activity is started through the parent fragment.
     */
    private void callHelp() {
        String toCall = "tel:" + operatorSettings.getHelpnumber();
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(toCall));
        getParentFragment().startActivity(callIntent);
    }
}

/*
 * Collects a phone number or email address on the sign-in screen and hands the user on to the next
 * login step. Each edit, paste and click reclassifies the text through getInputType, which also
 * swaps the indicator icon. The result is kept in currentType, which the length filter reads. A
 * click validates the input and starts the button spinner. For a phone number it stores the number
 * and moves to the phone view; for an email it stores the address, asks EmailAuthUtils to start
 * verification and, on a 200 status, moves to the verification-code view. Operator settings decide
 * which kinds of input are accepted and which hint, keyboard and error text are shown.
 */
package com.branevia.mobile.views;

import android.app.Activity;
import android.content.Context;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.AuthCallback;
import com.branevia.mobile.i18n.PPEditText;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.interfaces.LoginEventReceiver;
import com.branevia.mobile.interfaces.LoginReceiver;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.Session;
import com.branevia.mobile.utils.auth.EmailAuthUtils;
import com.branevia.mobile.utils.auth.PhoneAuthUtils;
import com.branevia.mobile.utils.ui.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SigninMethodView extends LoginView<LoginReceiver> implements LoginEventReceiver {

    /**
     * Read in init before setTitleAndHint runs; every classification and error message depends on
     * which login methods it enables.
     */
    OperatorSettings operatorSettings;

    TextView title;
    TextView instruction;
    PPEditText inputField;
    SpinnerButton signInButton;

    /**
     * Last classification of the field text. The paste callback, the text watcher and the click
     * handler write it, and the input filter reads it to decide whether to cap length.
     */
    private InputType currentType = InputType.NONE;

    /**
     * Icon shown while the text is neither a valid email nor a valid phone number; setTitleAndHint
     * switches it to the mail or phone icon when only one method is offered.
     */
    int defaultInputTypeDrawable = R.drawable.input_editing;

    /**
     * When true, setTitleAndHint shows the phone-number error instruction instead of the normal
     * hints. It is set through setInvalidResponse and reset to false in init.
     */
    boolean invalidResponse;

    public SigninMethodView(Context context) {
        super(context);
        init();
    }

    public SigninMethodView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SigninMethodView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SigninMethodView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Stops the spinner before leaving, passes the number to the phone view, and advances the flow
     * to that view with this view as the one being left.
     */
    private void startPhoneSignin(String phone) {
        signInButton.stopSpinning();
        PhoneMethodView phoneMethodView = (PhoneMethodView)receiver.getViewForName("phoneMethodView");
        phoneMethodView.setPhoneNumber(phone);
        this.receiver.flowStep(FlowDirection.FORWARD, this.receiver.getViewForName("phoneMethodView"), this);
    }

    private void startEmailSignin(String email) {
       beginEmailVerification(email);
    }

    /**
     * Stores the email in both Session and ApplicationSettings before the request;
     * parseEmailVerificationResponse later reads it back from Session rather than from this
     * parameter.
     */
    private void beginEmailVerification(final String email) {

        Session.setEmail(email);
        ApplicationSettings.setEmail(getContext(), email);
        ApplicationSettings.setHasEmailAddress(getContext(), true);

        EmailAuthUtils auth = new EmailAuthUtils(getContext());
        auth.startVerification(new AuthCallback<APIResponse>() {
            @Override
            public void onSuccess(APIResponse result) {
                parseEmailVerificationResponse(result);
            }

            @Override
            public void onFailure(APIResponse errorResponse) {
                // A failed request only restores the button, so the user stays on this view and
                // can retry.
                signInButton.stopSpinning();
            }
        });
    }

    private void parseEmailVerificationResponse(final APIResponse response) {

        final JSONObject jsonResponse = response.response;
        final String email = Session.getEmail();
        final SigninMethodView me = this;

        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                signInButton.stopSpinning();
                if(jsonResponse == null) {
                    PToaster.makeToast(getContext(), me, "An API error has occurred", PToaster.ToastType.ERROR);
                } else {
                    try {
                        // Only status 200 advances. Any other status, a missing status key, or a
                        // null body all end in the same error toast, with the spinner already
                        // stopped.
                        if(jsonResponse.getInt("status") == 200) {
                            VerificationCodeView verifyCodeView = (VerificationCodeView) receiver.getViewForName("verificationCodeView");
                            verifyCodeView.setInputName(email);
                            receiver.flowStep(FlowDirection.FORWARD, verifyCodeView, me);
                        } else {
                            PToaster.makeToast(getContext(), me, "An API error has occurred", PToaster.ToastType.ERROR);
                        }
                    } catch (JSONException e) {
                        PToaster.makeToast(getContext(), me, "An API error has occurred", PToaster.ToastType.ERROR);
                    }
                }
            }
        });
    }

    @Override
    public void init() {
        inflate(getContext(), R.layout.view_signinmethod, this);


        inputField = (PPEditText)findViewById(R.id.sim_phone_email_field);
        inputField.setPasteCallback(new PPEditText.PPEditTextCallback() {
            @Override
            public void onAction(CharSequence pastedText) {
                // Pasted text is classified right away so the filter sees the new type.
                currentType = getInputType(pastedText);
            }
        });

        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard acts as a tap on the button. performClick returns true when
                // the click listener ran, which consumes the action; otherwise default handling
                // goes on.
                if(actionId == EditorInfo.IME_ACTION_DONE && signInButton.performClick()) {
                    return true;
                }

                return false;
            }
        });

        // Captured once, when init runs; the click handler later uses this view's window token to
        // close the keyboard.
        final View focusView = ((Activity) getContext()).getCurrentFocus();
        final Context ctx = getContext();

        invalidResponse = false;
        signInButton = (SpinnerButton)findViewById(R.id.sim_action_button);
        title = (TextView)findViewById(R.id.sim_title);
        instruction = (TextView)findViewById(R.id.sim_verification_title);

        operatorSettings = IFToolBox.getOperatorSettings(getContext());

        signInButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Whitespace is stripped, so " 555 123 4567 " and "5551234567" are classified the
                // same way.
                String input = inputField.getText().toString().replaceAll("\\s+","");

                currentType = getInputType(input);

                // The error names what is accepted: both methods get the generic message,
                // phone-only gets the phone message, and every other setting gets the email
                // message.
                if(currentType == InputType.NONE) {
                    if(operatorSettings.isPhoneLoginEnabled() && operatorSettings.isEmailLoginEnabled()) {
                        inputField.setError(StringUtil.getString(R.string.lw_invalid));
                    } else if(operatorSettings.isPhoneLoginEnabled()) {
                        inputField.setError(StringUtil.getString(R.string.lw_invalid_phone));
                    } else {
                        inputField.setError(StringUtil.getString(R.string.lw_invalid_email));
                    }

                    return;
                }

                // Passing false makes the button unclickable until stopSpinning, so a second
                // submit cannot start while a request is running.
                signInButton.startSpinner(false);

                if(focusView != null) {
                    InputMethodManager inputManager = (InputMethodManager) ctx.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(focusView.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }

                switch (currentType) {
                    case PHONE:
                        if (Patterns.PHONE.matcher(input).matches()) {
                            Session.setPhoneNumber(input);
                            ApplicationSettings.setPhoneNumber(getContext(), input);

                            Session.setPhonePrefix("+1");
                            ApplicationSettings.setPhonePrefix(getContext(), "+1");

                            startPhoneSignin(input);
                        } else {
                            inputField.setError(StringUtil.getString(R.string.lw_invalid_phone));
                        }
                        break;
                    case EMAIL:
                        if (Patterns.EMAIL_ADDRESS.matcher(input).matches()) {
                            // The verification method is recorded in Session before the request
                            // starts.
                            Session.setVerificationMethod(API.VerificationMethod.EMAIL);
                            startEmailSignin(input);
                        } else {
                            inputField.setError(StringUtil.getString(R.string.lw_invalid_email));
                        }
                        break;
                }
            }
        });

        // The formatting watcher reformats typed digits as a phone number; super runs first so the
        // classification sees the formatted text.
        inputField.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
            @Override
            public synchronized void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                currentType = getInputType(s);
            }
        });

        inputField.setFilters(new InputFilter[] {
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        if(currentType == InputType.PHONE) {
                            if(PhoneAuthUtils.cleanNumber(dest.toString()).length() >= MAX_ALLOWED_PHONE_LENGTH
                                    && dstart > MAX_ALLOWED_PHONE_LENGTH) {
                                return "";
                            }
                        }

                        return source;
                    }
                }}
        );

        setTitleAndHint();
    }

    /**
     * Cap on the digit count of a phone number. getInputType counts digits only, so "555-123-4567"
     * has 10 and passes, while "+15551234567" has 11 and is classed as NONE.
     */
    private static final int MAX_ALLOWED_PHONE_LENGTH = 10;

    /**
     * Chooses the instruction, hint, keyboard and default icon; when both methods are offered, the
     * default icon stays input_editing. The last branch also covers the case where neither method
     * is enabled, which gives a phone keyboard.
     */
    private void setTitleAndHint() {
        if(invalidResponse) {
            instruction.setText(StringUtil.getString(R.string.mvw_phonenumber_error));
            // The field error appears 750 ms later rather than at once.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    inputField.setError(StringUtil.getString(R.string.lw_invalid_phone));
                }
            }, 750);
        } else if(operatorSettings.isEmailLoginEnabled() && operatorSettings.isPhoneLoginEnabled()) {
            instruction.setText(StringUtil.getString(R.string.info_first_signup_phone_email));
            inputField.setHint(StringUtil.getString(R.string.info_first_verification_hint_text));
            inputField.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if(operatorSettings.isEmailLoginEnabled()) {
            instruction.setText(StringUtil.getString(R.string.info_first_signup_phone_email));
            inputField.setHint(StringUtil.getString(R.string.info_first_verification_hint_text));
            inputField.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            defaultInputTypeDrawable = R.drawable.input_mail;
        } else {
            instruction.setText(StringUtil.getString(R.string.info_first_signup_phone_email));
            inputField.setHint(StringUtil.getString(R.string.info_first_verification_hint_text));
            inputField.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
            defaultInputTypeDrawable = R.drawable.input_phone;
        }

        // Called only for its side effect of refreshing the indicator icon for the current text;
        // the returned type is dropped.
        getInputType(inputField.getText());
    }

    /**
     * Email is tested first, so text matching both patterns counts as EMAIL. A phone match also
     * needs at most MAX_ALLOWED_PHONE_LENGTH digits once every non-digit is removed. Each branch
     * sets the indicator icon as well as returning the type, so every call changes the UI.
     */
    private InputType getInputType(CharSequence value) {
        if(operatorSettings.isEmailLoginEnabled() && Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
            ImageView img = (ImageView)findViewById(R.id.sim_type_indicator);
            img.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.input_mail));
            return InputType.EMAIL;
        }
        else if((operatorSettings.isPhoneLoginEnabled()) && Patterns.PHONE.matcher(value).matches() &&
                value.toString().replaceAll("\\D", "").length() <= MAX_ALLOWED_PHONE_LENGTH) {
            ImageView img = (ImageView)findViewById(R.id.sim_type_indicator);
            img.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.input_phone));
            return InputType.PHONE;
        }

        ImageView img = (ImageView)findViewById(R.id.sim_type_indicator);
        img.setImageDrawable(ContextCompat.getDrawable(getContext(), defaultInputTypeDrawable));
        return InputType.NONE;
    }

    public void setInvalidResponse(boolean invalidResponse) {
        this.invalidResponse = invalidResponse;
    }

    @Override
    public void viewDidEnter() {
        // Resets the field on each entry. Clearing the text fires the text watcher, which
        // reclassifies the now empty text as NONE and restores the default icon.
        inputField.setError(null);
        inputField.getText().clear();
        title.setText(StringUtil.getString(R.string.info_first_signin_alert_title));
        signInButton.setBaseText(StringUtil.getString(R.string.info_first_signin_button));
        signInButton.setSpinText(StringUtil.getString(R.string.info_first_signin_loading));

        // Runs after the texts are set, so the instruction and hint reflect the current
        // invalidResponse flag and settings.
        setTitleAndHint();
        inputField.requestFocus();
    }

    @Override
    public void viewDidExit() {
        ViewUtils.hideSoftKeyboard((Activity) getContext());
    }


}

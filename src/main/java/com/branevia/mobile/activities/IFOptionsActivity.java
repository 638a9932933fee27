/*
 * Builds an options screen for reminder, email-receipt, language, splash and landing-page
 * preferences, showing or hiding each control according to operator settings. onCreate binds the
 * views and sets their visibility, then loadData fetches the account's reminder and receipt flags
 * on a worker thread. Once those flags are applied on the UI thread, the checkbox listeners are
 * attached, so the initial setup never triggers a save. Toggling a checkbox either writes a local
 * setting directly or calls saveData, which sends the server-side flags in one request. Turning on
 * email receipts needs a stored email first; without one, a dialog collects it and updateEmail
 * sends it. Picking a different locale resets the stored string version and refetches server
 * strings, after which the app reopens its default activity.
 */
package com.branevia.mobile.activities;

import android.os.Bundle;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.branevia.mobile.R;
import com.branevia.mobile.adapters.SpinnerAdapter;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.CountryHelper;
import com.branevia.mobile.utils.LandingPage;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class IFOptionsActivity extends IFActivity implements IFActivity.Navigation {

    /**
     * Locale codes from the operator's comma-separated enabled-language setting; for example
     * "en_US,fr_CA" gives two entries, and a null setting gives null. The field is static, so it
     * is shared by every instance and is set again by each initComponents call before
     * populateLocaleSpinner reads it.
     */
    public static String[] localeList;
    OperatorSettings operatorSettings;
    private CheckBox emailReceiptCheckBox, showSplashAlways, enableReminderCheckBox, loginAutomaticallyCheckBox, enableReminderSoundCheckbox;
    private Spinner localeSpinner;
    private TextView localelabel, defaultlabel;
    /**
     * Text typed in the email dialog. isEmailSemanticValid and updateEmail read this field rather
     * than the EditText, so the save button's handler sets it before either runs.
     */
    private String emailAddress;
    /**
     * Dialog helper obtained in initComponents and used by the email prompt, whose save button
     * dismisses it.
     */
    private IFDialogue dialogue;

    private Spinner defaultSpinner;
    /**
     * Stores the splash preference as the string "1" or "0", and greys out the landing-page
     * spinner while splash is always shown, so no landing page can be picked then.
     */
    private CompoundButton.OnCheckedChangeListener onSplashShowChecked = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ApplicationSettings.setShowSplashAlways(IFOptionsActivity.this, isChecked ? "1" : "0");
            defaultSpinner.setEnabled(isChecked ? false : true);
            defaultSpinner.setAlpha(isChecked ? 0.5f : 1.0f);

        }
    };

    /**
     * Checking requires a stored email first (see checkEmail); unchecking saves straight away.
     */
    private CompoundButton.OnCheckedChangeListener onEmailReceiptChecked = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (isChecked) {
                checkEmail();
            } else {
                saveData();
            }
        }
    };
    /**
     * Reminder sound depends on reminders: turning reminders off also unchecks and disables the
     * sound box. If that uncheck changes its state, it fires onEnableReminderSoundChecked, which
     * stores the sound flag and shows its own toast before saveData sends the reminder flag to the
     * server.
     */
    private CompoundButton.OnCheckedChangeListener onEnableReminderChecked = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (!isChecked) {
                enableReminderSoundCheckbox.setChecked(false);
                enableReminderSoundCheckbox.setEnabled(false);
            } else {
                enableReminderSoundCheckbox.setEnabled(true);
            }
            saveData();
        }
    };

    /**
     * Reminder sound is kept only in local settings and is not part of the saveData request, so it
     * is stored without a loader or network call.
     */
    private CompoundButton.OnCheckedChangeListener onEnableReminderSoundChecked = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ApplicationSettings.enableReminderSound(IFOptionsActivity.this, isChecked);
            PToaster.makeToast(IFOptionsActivity.this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.ow_save_success_message), PToaster.ToastType.SUCCESS);
        }
    };
    /**
     * Auto-login is stored locally here; saveData also writes the same setting from the checkbox
     * state.
     */
    private CompoundButton.OnCheckedChangeListener onLoginInAutomaticallyChecked = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            ApplicationSettings.setLoginAutomatically(IFOptionsActivity.this, isChecked);
            PToaster.makeToast(IFOptionsActivity.this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.ow_save_success_message), PToaster.ToastType.SUCCESS);
        }
    };

    /**
     * The layout must be set before initComponents looks up views. initComponents must run before
     * loadData, which uses the bound checkboxes and the localeList that initComponents fills.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if_options);
        initUI(STYLE_BACK, IFToolBox.getString(this, R.string.ow_window_title), null, true, this);
        initComponents();
        loadData();
        setAppearance("slideAnimation");

    }

    /**
     * Binds the views and sets their visibility from operator settings. Listeners for the
     * server-backed checkboxes are not attached here; parseLoadResponse attaches them after the
     * account load succeeds.
     */
    private void initComponents() {
        dialogue = getDefaultIFDialogue();
        loginAutomaticallyCheckBox = (CheckBox) findViewById(R.id.ifo_autologin_chkbx);
        enableReminderCheckBox = (CheckBox) findViewById(R.id.ifo_enable_reminders_chkbx);
        enableReminderSoundCheckbox = (CheckBox) findViewById(R.id.ifo_reminder_sound_chkbx);
        emailReceiptCheckBox = (CheckBox) findViewById(R.id.ifo_email_receipt_chkbx);
        showSplashAlways = (CheckBox) findViewById(R.id.ifo_show_splash_always);
        localeSpinner = (Spinner) findViewById(R.id.ifo_locale_spinner);
        localelabel = (TextView) findViewById(R.id.ifo_locale_label);
        defaultSpinner = (Spinner) findViewById(R.id.ifo_def_activity_spinner);
        defaultlabel = (TextView) findViewById(R.id.ifo_def_activity_label);
        /**
         * Hiding login automatically option if it's a facebook user
         * */
        if (ApplicationSettings.getFacebookId(IFOptionsActivity.this).length() > 0) {
            loginAutomaticallyCheckBox.setVisibility(View.GONE);
        } else {
            loginAutomaticallyCheckBox.setVisibility(View.VISIBLE);
        }
        loginAutomaticallyCheckBox.setVisibility(View.GONE);
        operatorSettings = IFToolBox.getOperatorSettings(this);
        // Reminder options appear only when parking is on and transit is off; for example, parking
        // on with transit also on hides both boxes.
        if (operatorSettings.isParkingEnabled() && !operatorSettings.isTransitEnabled()) {
            enableReminderCheckBox.setVisibility(View.VISIBLE);
            enableReminderSoundCheckbox.setVisibility(View.VISIBLE);
        } else {
            enableReminderCheckBox.setVisibility(View.GONE);
            enableReminderSoundCheckbox.setVisibility(View.GONE);
        }

        localeList = (operatorSettings.getLanguagesEnabled() != null) ? operatorSettings.getLanguagesEnabled().split(",") : null;
        // Fewer than two languages leaves nothing to choose, so the picker and its label are
        // hidden; populateLocaleSpinner applies the same test and returns early.
        if (localeList == null || localeList.length < 2) {
            localeSpinner.setVisibility(View.GONE);
            localelabel.setVisibility(View.GONE);
        }
        loginAutomaticallyCheckBox.setText(StringUtil.getString(R.string.ow_keep_signed_label));
        enableReminderCheckBox.setText(StringUtil.getString(R.string.ow_reminders_label));
        emailReceiptCheckBox.setText(StringUtil.getString(R.string.ow_email_label));
        showSplashAlways.setText(StringUtil.getString(R.string.info_first_options_show_splash));

        // Enable landing page option only for transit
        if (operatorSettings.isTransitEnabled()) {
            // Needs operatorSettings, which is assigned above.
            loadDefaultLandingActivity();
            defaultlabel.setVisibility(View.VISIBLE);
            defaultSpinner.setVisibility(View.VISIBLE);
        } else {
            defaultlabel.setVisibility(View.GONE);
            defaultSpinner.setVisibility(View.GONE);
        }

        if(operatorSettings.showSplashAlways()) {
            // An unset preference counts as on, so with nothing stored the box starts checked and
            // the landing-page spinner is disabled at 50% opacity.
            if (ApplicationSettings.getShowSplashAlways(this) == null || "1".equals(ApplicationSettings.getShowSplashAlways(this))) {
                showSplashAlways.setChecked(true);
                defaultSpinner.setEnabled(false);
                defaultSpinner.setAlpha(0.5f);
            } else {
                showSplashAlways.setChecked(false);
                defaultSpinner.setEnabled(true);
                defaultSpinner.setAlpha(1.0f);
            }
            // The listener is attached after the initial setChecked, so restoring the saved value
            // does not write it back.
            showSplashAlways.setOnCheckedChangeListener(onSplashShowChecked);
        }
        else{
            showSplashAlways.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the landing-page spinner with every LandingPage.Page value except ROUTE_SELECTOR.
     * ROUTE_PLANNER is also left out unless the operator's route planner flag equals 1. The method
     * then preselects the stored default.
     */
    private void loadDefaultLandingActivity() {
        // Load our pages...
        boolean routePlannerAllowed = operatorSettings.getTransitRoutePlannerEnabled() == 1;
        ArrayList<LandingPage.Page> activityList = new ArrayList<>();

        for (LandingPage.Page page : LandingPage.Page.values()) {

            if ((page != LandingPage.Page.ROUTE_PLANNER || routePlannerAllowed)
                    && page != LandingPage.Page.ROUTE_SELECTOR
            ) {
                activityList.add(page);
            }
        }
        // Reset so that selection callbacks raised by the setAdapter and setSelection calls below
        // count as programmatic, not as a user choice.
        userClicked =false;
        defaultSpinner.setAdapter(new SpinnerAdapter<LandingPage.Page>(
                this, activityList.toArray(new LandingPage.Page[activityList.size()])) {
            @Override
            public String getSpinnerRowContent(LandingPage.Page item) {
                return LandingPage.getTitleFor(item);
            }
        });

        LandingPage.Page defaultPage = LandingPage.getDefaultOrNull();
        // indexOf gives -1 when the default was filtered out, for example ROUTE_PLANNER with the
        // planner disabled; no default also gives -1. In both cases setSelection is skipped.
        int index = defaultPage != null ? activityList.indexOf(defaultPage) : -1;
        if (index != -1) {
            defaultSpinner.setSelection(index);
        }
        // Any touch marks the next selection as user-made; returning false lets the spinner still
        // handle the touch and open its dropdown.
        defaultSpinner.setOnTouchListener(((v, event) -> {

            userClicked = true;
            return false;
        }));
        defaultSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The default is stored on every selection callback, including programmatic ones,
                // but the confirmation toast appears only after a touch.
                LandingPage.setDefault(activityList.get(position));
                if(userClicked){
                    PToaster.makeToast(IFOptionsActivity.this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.info_first_options_app_default_change), PToaster.ToastType.SUCCESS);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * Set by the landing-page spinner's touch listener and cleared each time that spinner is
     * reloaded.
     */
    private boolean  userClicked ;
    /**
     * Shows the loader and restores the local auto-login flag before any listener is attached, so
     * no toast fires. It then builds the language picker and fetches account info on a worker
     * thread, and parseLoadResponse cancels the loader on each handled outcome.
     */
    private void loadData() {
        showLoader(StringUtil.getString(R.string.ow_fetching) + "...");
        loginAutomaticallyCheckBox.setChecked(ApplicationSettings.getLoginAutomatically(this));
        populateLocaleSpinner();

        new Thread(new Runnable() {
            @Override
            public void run() {
                APIResponse response = API.getAccountInfo(ApplicationSettings.getParkerId(IFOptionsActivity.this), ApplicationSettings.getSessionKey(IFOptionsActivity.this));
                parseLoadResponse(response);
            }
        }).start();
    }

    /**
     * Fetches the operator's server strings on a worker thread, passing the fixed version "0.0";
     * parseGetStringResponse handles the reply.
     */
    protected void getServerStrings() {

        final int operatorID = ApplicationSettings.getOperatorId(this);
        showLoader(StringUtil.getString(R.string.ow_fetching) + "...");

        new Thread(new Runnable() {
            @Override
            public void run() {
                APIResponse response = API.getServerStrings(operatorID, "0.0", ApplicationSettings.getSessionKey(IFOptionsActivity.this));
                parseGetStringResponse(response);
            }
        }).start();

    }

    private void parseGetStringResponse(APIResponse response) {
        PLog.i("strings", "parseGetStringResponse");
        // This runs on the worker thread. A null response body cancels the loader and shows the
        // generic error through onError().
        JSONObject serverData = response.response;
        if (serverData != null) {
            try {
                int status = serverData.getInt("status");
                // On 200, the data object is stored together with its "0_version" value, and
                // StringUtil rebuilds its strings. The app then opens its default activity as the
                // root and finishes this screen.
                if (status == 200) {
                    cancelLoader();
                    PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.info_first_options_language_changed), PToaster.ToastType.WARNING);
                    JSONObject data = serverData.getJSONObject("data");
                    ApplicationSettings.setServerStringsVersion(this, data.optString("0_version"));
                    ApplicationSettings.setServerStrings(this, data.toString());
                    StringUtil.createServerStrings();
                    IFToolBox.openDefaultActivityAsRoot(this);
                    finish();
                } else if (status == 204) {
                    PLog.i("strings", "No change");
                    cancelLoader();
                    showError(ERROR_API);
                } else {
                    cancelLoader();
                    showError(ERROR_API);
                }
            } catch (Exception e) {
                cancelLoader();
            	showError(ERROR_API);
            }
        } else {
            onError();
        }
    }

    /**
     * Builds the language picker from localeList. Each row shows the display language and code;
     * for example "fr_CA", parsed by LocaleUtils.toLocale, shows as "French (fr)" on an English
     * device. An entry that fails to parse is logged and shown as the raw string.
     */
    private void populateLocaleSpinner() {

        if (localeList == null || localeList.length < 2) return;

        localeSpinner.setAdapter(new SpinnerAdapter<String>(IFOptionsActivity.this, localeList) {
            @Override
            public String getSpinnerRowContent(String item) {
                try {
                    Locale locale = LocaleUtils.toLocale(item);
                    return locale.getDisplayLanguage() + " (" + locale.getLanguage() + ")";
                } catch (Exception e) {
                    PLog.e("LocaleSpinner", "Error :: " + e.getMessage());
                    return item;
                }
            }
        });

        localeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Compared with the current locale's toString, such as "fr_CA". Selecting the
                // locale already in use does nothing, so the programmatic preselection below does
                // not start a refetch.
                if (!localeList[position].equals(CountryHelper.getLocale(getBaseContext()).toString())) {
                    // The version reset and the chosen language are stored before getServerStrings
                    // starts its request.
                    ApplicationSettings.setServerStringsVersion(getBaseContext(), "0.0");
                    ApplicationSettings.setInAppLanguageSetting(getBaseContext(), localeList[position]);
                    getServerStrings();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Preselects the first entry equal to the current locale; with no match, setSelection is
        // not called.
        for (int i = 0; i < localeList.length; i++) {
            if (localeList[i].equals(CountryHelper.getLocale(getBaseContext()).toString())) {
                localeSpinner.setSelection(i);
                break;
            }
        }
    }
    /**
     * Runs on the worker thread started by loadData. Only "sendreminder" and "enablereceipt" come
     * from the server, each read as an int where 1 means checked; the sound flag is read from
     * local settings.
     */
    private void parseLoadResponse(APIResponse response) {
        JSONObject serverData = response.response;
        if (serverData != null) {
            try {
                int status = serverData.getInt("status");
                if (status == 200) {
                    JSONObject data = serverData.getJSONObject("data");
                    final int enableReminder = data.getInt("sendreminder");
                    final boolean enableReminderSound = ApplicationSettings.isEnabledReminderSound(this);
                    final int emailReceipt = data.getInt("enablereceipt");
                    // The values are copied into final locals so the Runnable can capture them,
                    // and all view changes are posted to the UI thread.
                    IFOptionsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The sound box is enabled only when reminders are on, the same rule
                            // onEnableReminderChecked applies.
                            if (enableReminder == 1) {
                                enableReminderCheckBox.setChecked(true);
                                enableReminderSoundCheckbox.setEnabled(true);
                            } else {
                                enableReminderCheckBox.setChecked(false);
                                enableReminderSoundCheckbox.setEnabled(false);
                            }
                            if (enableReminderSound) {
                                enableReminderSoundCheckbox.setChecked(true);
                            } else {
                                enableReminderSoundCheckbox.setChecked(false);
                            }
                            if (emailReceipt == 1) {
                                emailReceiptCheckBox.setChecked(true);
                            } else {
                                emailReceiptCheckBox.setChecked(false);
                            }
                            // Listeners are attached only after the loaded values are applied, so
                            // these setChecked calls neither save nor toast. If loading fails, the
                            // listeners are never attached and toggling these boxes saves nothing.
                            IFOptionsActivity.this.cancelLoader();
                            emailReceiptCheckBox.setOnCheckedChangeListener(onEmailReceiptChecked);
                            enableReminderCheckBox.setOnCheckedChangeListener(onEnableReminderChecked);
                            enableReminderSoundCheckbox.setOnCheckedChangeListener(onEnableReminderSoundChecked);
                            loginAutomaticallyCheckBox.setOnCheckedChangeListener(onLoginInAutomaticallyChecked);

                        }
                    });

                } else {
                    cancelLoader();
                    IFOptionsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showError(ERROR_API);
                        }
                    });

                }
            } catch (JSONException e) {
                cancelLoader();
                IFOptionsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError(ERROR_API);
                    }
                });

            }

        } else {
            cancelLoader();
            IFOptionsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showError(ERROR_API);
                }
            });

        }
    }

    /**
     * The Navigation callbacks for the toolbar button, menu and cart icons are empty; only the
     * back icon acts, through navigateBack and safeFinish.
     */
    @Override
    public void onButtonClicked() {

    }

    @Override
    public void navigateBack() {
        safeFinish();
    }

    @Override
    public void onBackIconClicked() {
        navigateBack();
    }

    @Override
    public void onMenuIconClicked() {

    }

    @Override
    public void onCartIconClicked() {

    }

    /**
     * Writes the auto-login flag locally, then sends the reminder and receipt checkbox states to
     * the server on a worker thread, with the second boolean argument always false. It is called
     * from the reminder and receipt listeners, from checkEmail, and after a successful email
     * update.
     */
    private void saveData() {
        showLoader(StringUtil.getString(R.string.ow_saving) + "...");
        ApplicationSettings.setLoginAutomatically(this, loginAutomaticallyCheckBox.isChecked());
        new Thread(new Runnable() {
            @Override
            public void run() {
                APIResponse response = API.updateOtherSettings(
                        ApplicationSettings.getParkerId(IFOptionsActivity.this),
                        enableReminderCheckBox.isChecked(), false,
                        emailReceiptCheckBox.isChecked(),
                        ApplicationSettings.getSessionKey(IFOptionsActivity.this));
                parseSaveResponse(response);
            }
        }).start();
    }

    /**
     * Runs on the worker thread. Each handled outcome cancels the loader and shows a toast; a null
     * body, a non-200 status and a JSON error all show the same API error text.
     */
    private void parseSaveResponse(APIResponse response) {
        JSONObject serverData = response.response;
        if (serverData != null) {
            try {
                int status = serverData.getInt("status");
                if (status == 200) {
                    cancelLoader();
                    PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.ow_save_success_message), PToaster.ToastType.SUCCESS);

                } else {
                    cancelLoader();
                    PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.api_error), PToaster.ToastType.ERROR);

                }
            } catch (JSONException e) {
                cancelLoader();
                PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.api_error), PToaster.ToastType.ERROR);

            }

        } else {
            cancelLoader();
            PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.api_error), PToaster.ToastType.ERROR);
        }
    }

    /**
     * Without a stored email, the box is unchecked, which re-enters onEmailReceiptChecked with
     * false and so calls saveData, and then the email dialog opens. The box is checked again only
     * after the email update succeeds.
     */
    private void checkEmail() {
        if (ApplicationSettings.getHasEmailAddress(this)) {
            saveData();
        } else {
            emailReceiptCheckBox.setChecked(false);
            getUserEmail();
        }
    }

    /**
     * Builds the email prompt in code: a vertical layout holding the message, an email field and a
     * themed save button. All three share one params object with getPX(8.0f) top and bottom
     * margins, and the layout itself has getPX(10.0f) vertical padding.
     */
    private void getUserEmail() {
        String title = IFToolBox.getString(this, R.string.ph_no_email_title);

        RelativeLayout dialogRL = new RelativeLayout(this);
        int marginPx = IFToolBox.getPX(this, 8.0f);
        final int innerRLPaddingPx = IFToolBox.getPX(this, 10.0f);

        LinearLayout emailPitchLL = new LinearLayout(this);
        emailPitchLL.setOrientation(LinearLayout.VERTICAL);
        emailPitchLL.setPadding(0, innerRLPaddingPx, 0, innerRLPaddingPx);


        LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lParam.setMargins(0, marginPx, 0, marginPx);

        TextView tv = new TextView(this);
        tv.setTypeface(ViewUtils.getDefaultTypeFace(this));
        TextViewCompat.setTextAppearance(tv, R.style.info_first_dialogue_labels);
        tv.setText(IFToolBox.getString(this, R.string.ph_no_email_message));
        emailPitchLL.addView(tv, lParam);

        final EditText email = buildEditText(this);
        email.setHint(StringUtil.getString(R.string.pfw_email));
        email.setGravity(Gravity.CENTER_VERTICAL);
        email.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        emailPitchLL.addView(email, lParam);

        Button saveBut = buildButton(this, BUTTON_THEMED);
        saveBut.setText(IFToolBox.getString(this, R.string.pfw_update));
        saveBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailAddress = email.getText().toString();
                if ("".equals(emailAddress.trim())) {
                    email.setError(StringUtil.getString(R.string.evw_empty_email));
                    email.requestFocus();
                } else if (isEmailSemanticValid()) {
                    dialogue.dismiss();
                    ViewUtils.hideSoftKeyboard(IFOptionsActivity.this);

                    updateEmail();
                } else {
                    email.setError(StringUtil.getString(R.string.evw_invalid_format_title));
                    email.requestFocus();
                }
            }
        });
        emailPitchLL.addView(saveBut, lParam);
        dialogRL.addView(emailPitchLL, lParam);
        dialogue.newDialogue(title, dialogRL, 0);
    }

    /**
     * Tests the emailAddress field, not the EditText, so the click handler sets that field first.
     */
    private boolean isEmailSemanticValid() {
        return Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
    }

    /**
     * Sends the email with the session and verification keys as a key-value map on a worker
     * thread; parseUpdateEmail handles the reply.
     */
    private void updateEmail() {
        PLog.e("Valid");
        showLoader(IFToolBox.getString(this, R.string.pfw_saving));
        final HashMap<String, String> dict = new HashMap<String, String>();
        dict.put("emailaddress", emailAddress);
        dict.put("sessionKey", ApplicationSettings.getSessionKey(this));
        dict.put("ppverifiedparker", ApplicationSettings.getVerificationKey(this));

        new Thread(new Runnable() {
            @Override
            public void run() {
                APIResponse response = API.updateAccountInfo(dict);
                parseUpdateEmail(response);
            }
        }).start();
    }

    /**
     * Runs on the worker thread; a null body, a non-200 status or any exception goes through
     * onError.
     */
    private void parseUpdateEmail(APIResponse response) {
        JSONObject serverData = response.response;
        if (serverData != null) {
            try {
                int status = serverData.getInt("status");
                if (status == 200) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The has-email flag is set before the box is checked because
                            // setChecked fires onEmailReceiptChecked, and its checkEmail would
                            // otherwise open the dialog again.
                            ApplicationSettings.setHasEmailAddress(IFOptionsActivity.this, true);
                            emailReceiptCheckBox.setChecked(true);
                            saveData();
                        }
                    });

                } else {
                    onError();
                }
            } catch (Exception e) {
                PLog.e("Email update Stucked @ " + e.getMessage());
                onError();
            }
        } else {
            onError();
        }
    }

    /**
     * Shared failure path for the string and email requests. It can be called from a worker thread
     * because both the loader cancel and the error are posted to the UI thread.
     */
    private void onError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelLoader();
                showError(ERROR_API);
            }
        });
    }
}

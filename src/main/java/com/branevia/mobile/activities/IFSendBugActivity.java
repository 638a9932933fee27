/*
 * Lets the user describe a bug and sends that text, with device details and zipped logcat output,
 * to the app's logger endpoint. The submit button is enabled only while the comment is non-blank.
 * If the stored has-email flag is false, the user is first asked for an email address in a dialog.
 * A valid address is saved through the account update API on a worker thread, and success flows
 * straight into uploadLog. The upload's callbacks end in a success alert that closes the screen or
 * an error alert that re-enables the button.
 */
package com.branevia.mobile.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.branevia.mobile.R;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.logging.LogcatWriter;
import com.branevia.mobile.logging.Report;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Send Bug Activity, which is used to report a bug occurring within the application
 */
public class IFSendBugActivity extends IFActivity implements IFActivity.Navigation {

    /**
     * The comment box; its text decides whether the submit button is enabled and becomes the first
     * part of the report comment.
     */
    private EditText commentsText;
    /**
     * One dialogue instance is shared by the email prompt, the error alert and the success alert.
     */
    private IFDialogue dialogue;
    /**
     * Set by the dialog's Update button, then read by isEmailSemanticValid and updateEmail.
     */
    private String emailAddress;
    /**
     * Read from ApplicationSettings at startup and set to true after a successful email update;
     * uploadLog refuses to run while it is false.
     */
    private boolean hasEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if_send_bug);
        initUI(STYLE_BACK_AND_BOTTOMBAR_BUTTON_ONLY,
                IFToolBox.getString(this, R.string.SR_window_title),
                IFToolBox.getString(this, R.string.sm_bug_report_submit),
                false,
                this);
        setAppearance("slideAnimation");
        initComponents();
    }

    private void initComponents() {
        dialogue = getDefaultIFDialogue();
        commentsText = findViewById(R.id.commentsText);
        commentsText.setTypeface(ViewUtils.getDefaultLightTypeFace(this));
        hasEmail = ApplicationSettings.getHasEmailAddress(this);
        disableBottomBarButton();

        commentsText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The text is trimmed, so a comment of only spaces or newlines (for example "  ")
                // has length 0 and keeps the button disabled.
                if (editable.toString().trim().length() > 0) {
                    enableBottomBarButton();
                } else {
                    disableBottomBarButton();
                }
            }
        });
    }

    @Override
    public void onCartIconClicked() {
    }

    @Override
    public void onMenuIconClicked() {
    }

    @Override
    public void onBackIconClicked() {
        navigateBack();
    }

    @Override
    public void onButtonClicked() {
        if (hasEmail) {
            // Disabled while sending to block repeat submissions; reportError turns it back on so
            // the user can retry.
            disableBottomBarButton();
            uploadLog();
        } else {
            // No upload happens here; once the address is saved, parseUpdateEmail continues to
            // uploadLog on its own.
            getUserEmail();
        }
    }

    /**
     * Builds the email prompt in code: a label, an input field and an Update button stacked
     * vertically, all sharing one set of match-parent params with vertical margins converted from
     * dp to pixels.
     */
    private void getUserEmail() {
        String title = IFToolBox.getString(this, R.string.ph_no_email_title);
        RelativeLayout parentLayout = new RelativeLayout(this);
        int margin = IFToolBox.getPX(this, 8f);
        int pad = IFToolBox.getPX(this, 10f);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(0, pad, 0, pad);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, margin, 0, margin);

        TextView labelView = new TextView(this);
        labelView.setTypeface(ViewUtils.getDefaultTypeFace(this));
        TextViewCompat.setTextAppearance(labelView, R.style.info_first_dialogue_labels);
        labelView.setText(IFToolBox.getString(this, R.string.ph_no_email_message));
        layout.addView(labelView, params);

        final EditText email = buildEditText(this);
        layout.addView(email, params);
        Button update = buildButton(this, BUTTON_THEMED);
        update.setText(IFToolBox.getString(this, R.string.pfw_update));
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailAddress = email.getText().toString();

                if ("".equals(emailAddress.trim())) {
                    email.setError(StringUtil.getString(R.string.evw_empty_email));
                    email.requestFocus();
                } else if (isEmailSemanticValid()) {
                    // The dialog closes only on valid input; invalid input keeps it open with an
                    // error on the field.
                    dialogue.dismiss();
                    updateEmail();
                } else {
                    email.setError(StringUtil.getString(R.string.evw_invalid_format_title));
                    email.requestFocus();
                }
            }
        });

        layout.addView(update, params);
        parentLayout.addView(layout, params);

        dialogue.newDialogue(title, parentLayout, 0);
    }

    /**
     * Validate the semantics of the users email address
     */
    private boolean isEmailSemanticValid() {
        return Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
    }

    /**
     * Update the user's email address
     */
    private void updateEmail() {
        PLog.e("Valid");
        showLoader(IFToolBox.getString(this, R.string.pfw_saving));
        // The account update call is sent the new address along with the stored session key and
        // verification key.
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("emailaddress", emailAddress);
        params.put("sessionKey", ApplicationSettings.getSessionKey(this));
        params.put("ppverifiedparker", ApplicationSettings.getVerificationKey(this));

        // The network call runs off the UI thread; parseUpdateEmail also runs on this worker
        // thread, so its UI work is posted back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                APIResponse response = API.updateAccountInfo(params);
                parseUpdateEmail(response);
            }
        }).start();
    }

    /**
     * Parse the response from the update email API, and, if successful, continue by uploading logs
     */
    private void parseUpdateEmail(final APIResponse response) {
        // All failures lead to onError: a null JSON body, a status other than 200, or an exception
        // while reading "status", such as a missing key.
        if (response.response != null) {
            try {
                if (response.response.getInt("status") == 200) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The flag must be set before uploadLog, which returns at once while
                            // hasEmail is false. Saving it also skips the email prompt on later
                            // visits.
                            hasEmail = true;
                            ApplicationSettings.setHasEmailAddress(IFSendBugActivity.this, true);
                            uploadLog();
                        }
                    });
                } else {
                    onError();
                }
            } catch (Exception e) {
                onError();
            }
        } else {
            onError();
        }
    }

    /**
     * Handler when email address could not be updated
     */
    private void onError() {
        // Posts to the UI thread because this is reached from the worker thread. It clears the
        // saving loader that updateEmail showed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelLoader();
                showError(ERROR_API);
            }
        });
    }

    /**
     * The result is the user's text, a blank line, then a "Phone Details" section. With an empty
     * box, only the phone details section is sent.
     */
    private String getFormattedComment() {
        String comment = "";
        if (commentsText.length() > 0) {
            comment += commentsText.getText().toString() + "\n\n";
        }

        comment += "Phone Details: \n\n" + ViewUtils.getPhoneDetails().toString();
        return comment;
    }

    /**
     * Creates a formatted string based on the user's comment and pass it on to the logging module together with
     * the zipped logs for uploading
     */
    private void uploadLog() {
        if(!hasEmail) return; // uploading a log could be accessed by other function, so we need to check its validity
        // On the email path, this replaces the saving loader, which is left open when the update
        // succeeds.
        showLoader(IFToolBox.getString(this, R.string.sm_bug_report_sending));

        try {

            String comment = getFormattedComment();
            // The endpoint is the build's API base URL plus a fixed logger path; a malformed
            // result is caught below and shown as a report error.
            URL livelyURL = new URL(com.branevia.mobile.BuildConfig.API_BASE_URL + "apps/v7/shared/core/logger.php");
            // Logcat is dumped into a logs folder under the app's internal files directory, and
            // that folder is then zipped into the file that gets attached.
            URI logDirURI = new URI("file://" + getApplicationContext().getFilesDir().getAbsolutePath() + "/logs/");

            LogcatWriter logcatWriter = new LogcatWriter();
            logcatWriter.dumpToFile(logDirURI);
            File zipFile = logcatWriter.zipFile(logDirURI);

            // A missing zip is turned into FileNotFoundException so it takes the same reportError
            // path as the other setup failures.
            if (!zipFile.exists())
                throw new FileNotFoundException("Log file does not exist");
            Report report = new Report();
            // send takes an OkHttp Callback: failures reach onFailure and any HTTP reply reaches
            // onResponse. onFailure posts reportError to the UI thread because it touches views.
            report.to(livelyURL)
                    .field("id", ApplicationSettings.getParkerId(this))
                    .field("appname", "mobilepayandroid")
                    .field("servermode", "Production")
                    .field("comment", comment)
                    .field("whitelabeloperatorid", String.valueOf(210))
                    .field("versionnumber", "6.2.42")
                    .field("file",zipFile)
                    .send(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    reportError();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            handleReportResponse(response);
                        }
                    });


        } catch (URISyntaxException | FileNotFoundException | MalformedURLException e) {
            reportError();
        }
    }

    /**
     * Restores the screen so the user can try again: the loader is removed, the submit button is
     * re-enabled, and an OK-only alert is shown with no extra click handling.
     */
    private void reportError() {
        cancelLoader();
        enableBottomBarButton();
        IFToolBox.showAlertDialog(IFSendBugActivity.this,
                dialogue,
                StringUtil.getString(R.string.sm_send_report_error_title),
                StringUtil.getString(R.string.sm_send_report_error_message),
                StringUtil.getString(R.string.ok),
                null);
    }

    /**
     * Handle the response from the log upload
     *
     * @param response upload response
     */
    private void handleReportResponse(Response response) {
        cancelLoader();
        try {
            // The body is read only to log it. A read failure is printed and ignored, so the
            // status check below still runs.
            Log.i("LOG_RESPONSE", response.body().string());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // isSuccessful means a 2xx status. Only then does the success alert's OK button dismiss
        // the dialog and close the activity.
        if (response.isSuccessful()) {
            IFToolBox.showAlertDialog(IFSendBugActivity.this,
                    dialogue,
                    IFToolBox.getString(this, R.string.sm_send_report_success_title),
                    IFToolBox.getString(this, R.string.sm_send_report_success_message),
                    IFToolBox.getString(this, R.string.ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogue.dismiss();
                            safeFinish();
                        }
                    });
        } else {
            PLog.e("Log upload failed.");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reportError();
                }
            });
        }
        // Closed on both the success and failure branches, releasing the response after its body
        // has been read.
        response.close();
    }

    @Override
    public void navigateBack() {
        safeFinish();
    }
}

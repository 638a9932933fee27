/*
 * Lets a parker enter a payment card, either by typing or by a camera scan through card.io, checks
 * it against the operator's settings, and registers it with the server in three network steps. A
 * save click disables the bottom button and runs validate. On success it chains getPciTokens,
 * saveData and savePaymentCard on worker threads, each parse method feeding the next, and every
 * failure path cancels the loader and re-enables the button. Intent extras read in onCreate choose
 * the add, payment and PIN-reset flows, and the PIN-reset flow first asks the server to begin a
 * reset. The activity finishes with RESULT_CANCELED by default, RESULT_OK with the saved card, or
 * result code 100 after a PIN-reset card entry.
 */
package com.branevia.mobile.activities;

import android.Manifest;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.branevia.mobile.R;
import com.branevia.mobile.adapters.SpinnerAdapter;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.ParkerStatus;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Cart;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.Parker;
import com.branevia.mobile.utils.PaymentCard;
import com.branevia.mobile.utils.ui.ViewUtils;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the toolbar navigation callbacks itself; only the back icon and the bottom bar button
 * do anything, and the bottom bar button is the save action.
 */
public class IFCardUpdateActivity extends IFActivity implements IFActivity.Navigation {

    private EditText cardNumberTextBox;

    private EditText nameOnCardTextBox;
    private EditText addressLine1TextBox;
    private EditText addressLine2TextBox;
    private EditText cityTextBox;
    private Spinner stateSpinner;
    private EditText billingZipTextBox;
    private EditText cvvTextBox;
    private EditText friendlyName;
    private Spinner monthSpinner;
    private Spinner yearSpinner;

    private ImageView cardIcon;
    private TextView spacer;
    private TextView viewHeader;
    private TextView ccTextMessage;
    private LinearLayout ccIcons;
    private View cvvWrap;
    private LinearLayout fullBillingAddressLayout;

    /**
     * Set from the IS_PAYMENT_FLOW extra; together with the operator's save-card setting it
     * decides whether the save-card checkbox is shown.
     */
    private boolean isPaymentFlow;
    public static final String IS_PAYMENT_FLOW = "paymentFlow";

    /**
     * Written by the PIN-reset initiation response on a worker thread; when it is false the screen
     * shows the tail of the existing card the reset refers to.
     */
    boolean newCardOK = false;
    private String cardId;

    private IFDialogue dialogue;
    private List<String> states;
    private ArrayAdapter<String> stateAdapter;
    private ArrayAdapter<String> monthsAdapter;
    private ArrayAdapter<Integer> yearsAdapter;
    private List<String> months;
    private boolean addCardFlow;
    private boolean missingCardOnFile;
    /**
     * True only after a camera request was refused with no rationale left to show;
     * initiateCardScan then explains and re-requests through IFToolBox instead of asking the
     * system directly.
     */
    private boolean deniedCameraPermission;
    private boolean hasCameraPermission;

    private OperatorSettings operatorSettings;
    public static final String ADD_NEW_CARD = "addCardFlow";

    private View zipWrap;

    /**
     * The year spinner lists the current year plus this many more, 16 entries in all.
     */
    private static final int YEARS_AHEAD = 15;
    public static final int CAMERA_PERMISSION_REQUEST = 1024;

    /**
     * Set from IS_RESET_PIN_FLOW. It switches the open animation, hides the save-card box and is
     * sent with the card save. On success it makes the screen finish with result 100.
     */
    boolean resetPinInProgress = false;
    public static final String IS_RESET_PIN_FLOW = "isResetFlow";
    /**
     * Delay in milliseconds before the reset-PIN alert appears in onCreate.
     */
    private static final int ACCESSIBILITY_ATTACH_DELAY = 1500;
    public static final String MISSING_CARD_ON_FILE = "missingCardOnFile";

    private TextView pinResetText;
    private CheckBox saveCardBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if_card_update);

        // Extras must be read before initUI and initComponents, because the animation and the
        // save-card box visibility depend on them.
        getIntentData();

        initUI(STYLE_BACK_AND_BOTTOMBAR_BUTTON_ONLY, StringUtil.getString(R.string.info_first_add_card_title), StringUtil.getString(R.string.info_first_save_card), false, this);
        setAppearance(resetPinInProgress ? "defaultAnimation" : "slideAnimation");

        // Permission state is cached here and refreshed in onResume and
        // onRequestPermissionsResult; initiateCardScan reads only these cached flags.
        hasCameraPermission = IFToolBox.hasPermission(this, Manifest.permission.CAMERA);
        deniedCameraPermission = false;

        initComponents();

        if (resetPinInProgress) {
            hideRightIcon();
            // The alert is posted after 1500 ms rather than shown at once, and the reset request
            // itself starts only when the user taps OK.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The activity may have been closed during the delay, so no dialog is shown
                    // then.
                    if (isFinishing()) return;

                    IFToolBox.showAlertDialog(IFCardUpdateActivity.this,
                            dialogue,
                            StringUtil.getString(R.string.lw_reset_pin_title),
                            StringUtil.getString(R.string.lw_reset_pin_message),
                            StringUtil.getString(R.string.ok),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    initiatePinReset();
                                    dialogue.dismiss();
                                }
                            });
                }
            }, ACCESSIBILITY_ATTACH_DELAY);
        }
    }

    /**
     * All four flags default to false when their extra is absent, which gives the plain card-edit
     * behaviour.
     */
    private void getIntentData() {
        Intent i = getIntent();

        addCardFlow = i.getBooleanExtra(ADD_NEW_CARD, false);
        missingCardOnFile = i.getBooleanExtra(MISSING_CARD_ON_FILE, false);
        isPaymentFlow = i.getBooleanExtra(IS_PAYMENT_FLOW, false);
        resetPinInProgress = i.getBooleanExtra(IS_RESET_PIN_FLOW, false);
    }

    /**
     * Binds views, attaches watchers and fills the three spinners. It then applies operator
     * settings to show or hide the zip, CVV, save-card and billing-address parts, and builds the
     * accepted-card icon row.
     */
    private void initComponents() {

        operatorSettings = IFToolBox.getOperatorSettings(this);
        dialogue = getDefaultIFDialogue();

        pinResetText = (TextView) findViewById(R.id.pinResetText);
        pinResetText.setVisibility(View.GONE);

        // full address form

        // fullBillingAddressLayout
        fullBillingAddressLayout = (LinearLayout) findViewById(R.id.fullBillingAddressLayout);


        ccIcons = (LinearLayout) findViewById(R.id.ccIcons);
        ccTextMessage = (TextView) findViewById(R.id.ccTextMessage);

        View cardIoBtn = findViewById(R.id.card_io_button);
        // A card scan setting of 0 hides the scan button; any other value shows it with an
        // accessibility label.
        if (operatorSettings.getCardScanEnabled() == 0) {
            cardIoBtn.setVisibility(View.GONE);
        } else {
            cardIoBtn.setContentDescription(StringUtil.getString(R.string.ac_btn_cardio));
        }

        cardNumberTextBox = (EditText) findViewById(R.id.cardNumberTextBox);
        cardIcon = (ImageView) findViewById(R.id.cardIcon);
        monthSpinner = (Spinner) findViewById(R.id.monthSpinner);
        yearSpinner = (Spinner) findViewById(R.id.yearSpinner);
        saveCardBox = (CheckBox) findViewById(R.id.saveCardBox);


        // ------------------------------
        // Billing address form
        // ------------------------------
        nameOnCardTextBox = (EditText) findViewById(R.id.nameOnCardTextBox);
        addressLine1TextBox = (EditText) findViewById(R.id.addressLine1TextBox);
        addressLine2TextBox = (EditText) findViewById(R.id.addressLine2TextBox);
        cityTextBox = (EditText) findViewById(R.id.cityTextBox);
        stateSpinner = (Spinner) findViewById(R.id.stateSpinner);

        zipWrap = findViewById(R.id.zipWrap);
        billingZipTextBox = (EditText) findViewById(R.id.zipCodeTextBox);


        cvvWrap = findViewById(R.id.cvvWrap);
        cvvTextBox = (EditText) findViewById(R.id.cvvTextBox);

        // add event handlers for form elements
        nameOnCardTextBox.addTextChangedListener(onBillingAddressField);
        // The billing watcher listens to the name, first address line, city, zip and card number
        // fields; the second address line and CVV are not watched.
        addressLine1TextBox.addTextChangedListener(onBillingAddressField);
        cityTextBox.addTextChangedListener(onBillingAddressField);
        billingZipTextBox.addTextChangedListener(onBillingAddressField);
        cardNumberTextBox.addTextChangedListener(onBillingAddressField);

        spacer = (TextView) findViewById(R.id.spacer);

        // The zip field carries two watchers: the billing one and this one, which may close the
        // keyboard once a six-character code is typed.
        billingZipTextBox.addTextChangedListener(onZipChangeListener);

        viewHeader = getTitleBarTextView();

        // ------------------------------
        // Billing address form complete
        // ------------------------------

        friendlyName = ((EditText) findViewById(R.id.cardNameTextBox));

        // The card number field gets its formatting watcher after the billing watcher, so both run
        // on each edit.
        cardNumberTextBox.addTextChangedListener(onCardTextChangeListener);
        cardNumberTextBox.setHint(StringUtil.getString(R.string.cau_card_hint_text));
        billingZipTextBox.setHint(StringUtil.getString(R.string.cau_zip_hint_text));
        friendlyName.setHint(StringUtil.getString(R.string.cc_name_hint));

        // Spinners are filled before the settings checks below, and validate and savePaymentCard
        // later assume each one has a selected item.
        populateMonthSpinner();
        populateYearSpinner();
        populateStateSpinner();
        designElements();
        enableBottomBarButton();

        fullBillingAddressLayout.setVisibility(operatorSettings.isFullBillingaddressEnabled() ? View.VISIBLE : View.GONE);

        // The zip block and its spacer appear only for the exact value 1; the same value-1 rule
        // gates CVV and the save-card box.
        if (operatorSettings.isZipEnabled() == 1) {
            zipWrap.setVisibility(View.VISIBLE);
            spacer.setVisibility(View.VISIBLE);
        } else {
            zipWrap.setVisibility(View.GONE);
            spacer.setVisibility(View.GONE);
        }

        if (operatorSettings.getCvvEnabled() == 1) {
            cvvWrap.setVisibility(View.VISIBLE);
        } else {
            cvvWrap.setVisibility(View.GONE);
        }

        // The save-card box is offered only inside a payment flow that is not a PIN reset; when it
        // is hidden, its default checked state still decides tokenizeOnly in savePaymentCard.
        if (operatorSettings.getSaveCardEnabled() == 1 && isPaymentFlow && !resetPinInProgress) {
            saveCardBox.setVisibility(View.VISIBLE);
        } else {
            saveCardBox.setVisibility(View.GONE);
        }

        // A null accepted-types array means every type is accepted. In that case validate skips
        // the type check, and the text message replaces the icon row.
        if (operatorSettings.getAcceptedCardTypes() != null) {
            ccIcons.setVisibility(View.VISIBLE);
            ccTextMessage.setVisibility(View.GONE);

            // Existing children are cleared first, so the row holds exactly one view per accepted
            // type.
            ccIcons.removeAllViews();

            for (int i = 0; i < operatorSettings.getAcceptedCardTypes().length; i++) {
                String cardType = operatorSettings.getAcceptedCardTypes()[i];
                ImageView img = new ImageView(getApplicationContext());

                int screen_width = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
                // Each icon is a square one seventh of the screen width, e.g. 154 px on a 1080 px
                // screen, with a 20 px left gap on all but the first.
                int ic_width = screen_width / 7;
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ic_width, ic_width);

                if (i > 0) {
                    layoutParams.leftMargin = 20;
                }

                img.setLayoutParams(layoutParams);

                // Only four type strings get an image, matched case-insensitively; any other type
                // still adds an empty focusable view carrying its accessibility label.
                if (cardType.equalsIgnoreCase("visa")) {
                    img.setImageResource(R.drawable.card_visa);
                } else if (cardType.equalsIgnoreCase("discover")) {
                    img.setImageResource(R.drawable.card_discover);
                } else if (cardType.equalsIgnoreCase("mastercard")) {
                    img.setImageResource(R.drawable.card_mastercard);
                } else if (cardType.equalsIgnoreCase("AmericanExpress")) {
                    img.setImageResource(R.drawable.card_amex);
                }

                img.setContentDescription(StringUtil.getString(R.string.ac_card_accepted, cardType));
                img.setFocusable(true);

                ccIcons.addView(img);
            }

            // The row's own description joins all accepted types with commas, so a screen reader
            // hears the whole list at once.
            ccIcons.setContentDescription(StringUtil.getString(R.string.ac_cards_accepted, TextUtils.join(",", operatorSettings.getAcceptedCardTypes())));
            ccIcons.setFocusable(true);

        } else {
            ccIcons.setVisibility(View.GONE);
            ccTextMessage.setVisibility(View.VISIBLE);
        }

        // Leaving by any path that sets no other result reports cancel to the caller.
        setResult(RESULT_CANCELED);
    }

    /**
     * Shows the loader on the UI thread, then sends parker id, session key and verification key on
     * a new thread; parseInitiationResponse runs on that worker thread.
     */
    private void initiatePinReset() {
        showLoader(StringUtil.getString(R.string.loading) + "...");

        new Thread (
                new Runnable() {
                    @Override
                    public void run() {
                        APIResponse response = API.beginResetPinProcess(
                                ApplicationSettings.getParkerId(IFCardUpdateActivity.this),
                                ApplicationSettings.getSessionKey(IFCardUpdateActivity.this),
                                ApplicationSettings.getVerificationKey(IFCardUpdateActivity.this)
                        );
                        parseInitiationResponse(response);
                    }
                }
        ).start();
    }

    /**
     * A 200 status stores cardId and newCardOK from data. When a new card is not allowed, the
     * existing card's tail is read from data.cardDetails and shown in pinResetText on the UI
     * thread. Any other status closes the screen through navigateBack, while a JSON error or null
     * body shows the API error and keeps the screen open.
     */
    private void parseInitiationResponse(APIResponse response) {
        if (response.response != null) {
            try {
                int status = response.response.getInt("status");
                if (status == 200) {
                    JSONObject data = response.response.getJSONObject("data");
                    // optString with a null fallback leaves cardId null when the key is absent,
                    // and optBoolean makes a missing newCardOk mean false.
                    cardId = data.optString("cardid", null);
                    newCardOK = data.optBoolean("newCardOk", false);
                    if (newCardOK) {
                        cancelLoader();
                    } else {
                        // getJSONObject throws when cardDetails is missing, which lands in the
                        // JSONException branch below.
                        JSONObject cardDetails = data.getJSONObject("cardDetails");
                        final String tail = cardDetails.optString("tail");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // This runnable is posted only from the branch where newCardOK was
                                // false, so the tail message is the branch taken.
                                if (newCardOK) {
                                    pinResetText.setVisibility(View.GONE);
                                } else {
                                    pinResetText.setText(StringUtil.getString(R.string.cau_pinreset_text, tail));
                                    pinResetText.setVisibility(View.VISIBLE);
                                }
                                cancelLoader();
                            }
                        });
                    }
                } else if (status == 404) {
                    cancelLoader();
                    navigateBack();
                } else {
                    cancelLoader();
                    navigateBack();
                }

            } catch (JSONException e) {
                cancelLoader();
                PLog.e("Error : " + e.getMessage());
                showError(ERROR_API);
            }
        } else {
            cancelLoader();
            PLog.e("Error : Initiation response came null");
            showError(ERROR_API);
        }
    }

    /**
     * Disabling the button first stops repeated submits while the chain runs; it is enabled again
     * here on validation failure, or by the failure paths of each later step.
     */
    private void onSaveButtonClick() {
        disableBottomBarButton();

        if (validate()) {
            getPciTokens();
        } else {
            enableBottomBarButton();
        }
    }

    /**
     * Validates the card information
     * @return true|false on valid|invalid data
     */
    private boolean validate() {
        // Checks run in a fixed order and stop at the first failure, each showing its own alert or
        // toast: number, accepted type, expiry, CVV, zip, then required billing fields.
        String cardNumber = cardNumberTextBox.getText().toString();
        // Month is the 1-based spinner position without a leading zero, e.g. position 0 gives "1"
        // and position 11 gives "12".
        String month = "" + (monthSpinner.getSelectedItemPosition() + 1);
        String year = yearSpinner.getSelectedItem().toString();
        String nameOnCard = nameOnCardTextBox.getText().toString();
        String addressLine1 = addressLine1TextBox.getText().toString();
        String city = cityTextBox.getText().toString();
        String zip = billingZipTextBox.getText().toString();

        Calendar now = Calendar.getInstance();

        boolean missingBillingFields = false;

        if (!PaymentCard.isValidNumber(cardNumber)) {
            IFToolBox.showAlertDialog(this,
                    getDefaultIFDialogue(),
                    StringUtil.getString(R.string.pa_invalid_card_title),
                    StringUtil.getString(R.string.pa_invalid_card_error),
                    StringUtil.getString(R.string.ok),
                    null);
            return false;
        }

        String cardType = PaymentCard.getCardType(cardNumber);
        // Starts true when the operator lists no accepted types, in which case the loop condition
        // stops before the array is touched.
        boolean validCardType = operatorSettings.getAcceptedCardTypes() == null;

        for (int i = 0; !validCardType && i < operatorSettings.getAcceptedCardTypes().length; i++) {
            if (operatorSettings.getAcceptedCardTypes()[i].equalsIgnoreCase(cardType)) {
                validCardType = true;
                break;
            }
        }

        // The message lists the operator's accepted cards with a space after each comma, e.g.
        // "a,b" is shown as "a, b".
        if (!validCardType) {
            IFToolBox.showAlertDialog(this,
                    getDefaultIFDialogue(),
                    StringUtil.getString(R.string.cpa_card_not_accepted_title),
                    StringUtil.getString(R.string.cpa_card_not_accepted, operatorSettings.getAcceptedCards().replaceAll(",", ", ")),
                    StringUtil.getString(R.string.ok),
                    null);
            return false;
        }

        // Rejects only a month earlier than the current one in a year not after the current one.
        // For example, in month 6 of the current year, month 5 is rejected and month 6 passes. The
        // year spinner starts at the current year.
        if (Integer.parseInt(year) <= now.get(Calendar.YEAR) && Integer.parseInt(month) < now.get(Calendar.MONTH) + 1) {

            PToaster.makeToast(this,
                    (ViewGroup) getWindow().getDecorView(),
                    StringUtil.getString(R.string.pa_expiration_off),
                    PToaster.ToastType.ERROR);

            return false;
        }

        // With CVV enabled, any entry shorter than three characters fails; longer entries are not
        // checked here.
        if (operatorSettings.getCvvEnabled() == 1 && cvvTextBox.getText().toString().length() < 3) {
            IFToolBox.showAlertDialog(this,
                    getDefaultIFDialogue(),
                    StringUtil.getString(R.string.pa_invalid_cvv_title),
                    StringUtil.getString(R.string.pa_cvv_required),
                    StringUtil.getString(R.string.ok),
                    null);
            return false;
        }

        // With zip enabled, the code needs at least five characters made of letters, digits or
        // hyphens, so "12345" passes while "1234" or "123 45" fail.
        if (operatorSettings.isZipEnabled() == 1 && ( zip.length() < 5 || !isAlNumeric(zip) )) {
            IFToolBox.showAlertDialog(this,
                    getDefaultIFDialogue(),
                    StringUtil.getString(R.string.pa_invalid_zip_title),
                    StringUtil.getString(R.string.pa_zip_required),
                    StringUtil.getString(R.string.ok),
                    null);
            return false;
        }

        // Required billing fields are checked only when the full billing address form is shown;
        // the second address line and state are never required.
        if (operatorSettings.isFullBillingaddressEnabled()) {
            if (nameOnCard.length() < 1 || addressLine1.length() < 1 || city.length() < 1) {
                missingBillingFields = true;
            }

            if (operatorSettings.isZipEnabled() == 1 && zip.length() < 1) {
                missingBillingFields = true;
            }
        }

        if (missingBillingFields) {
            PToaster.makeToast(this,
                    (ViewGroup) getWindow().getDecorView(),
                    StringUtil.getString(R.string.activity_payment_required_fields),
                    PToaster.ToastType.ERROR);

            return false;
        }

        return true;
    }

    /**
     * Runs the first network step on a new thread with the session key; the loader shown here
     * stays up until a later step cancels it.
     */
    private void getPciTokens() {
        showLoader(StringUtil.getString(R.string.saving) + "...");

        new Thread (
                new Runnable() {
                    @Override
                    public void run() {
                        APIResponse response = API.getPciTokens(
                                "1",
                                ApplicationSettings.getSessionKey(IFCardUpdateActivity.this));
                        parsePciTokenResponse(response);
                    }
                }
        ).start();
    }

    /**
     * Takes the first entry of data.tokens and hands it to saveData. A missing key, or an empty
     * array that makes get(0) throw, shows a technical error and re-enables the button on the UI
     * thread.
     */
    private void parsePciTokenResponse(APIResponse response) {
        if (response.response != null) {
            try {
                JSONObject data = response.response.getJSONObject("data");
                JSONArray tokens = data.getJSONArray("tokens");
                saveData(((String) tokens.get(0)));
            } catch (JSONException e) {
                cancelLoader();
                showError(ERROR_TECHNICAL);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        enableBottomBarButton();
                    }
                });
            }
        } else {
            // A null body means the request failed; onNetworkError cancels the loader, shows the
            // API error and re-enables the button.
            onNetworkError();
        }
    }

    /**
     * Sends the card number as it stands in the field, including the hyphens the formatter
     * inserted, together with the token on another new thread.
     */
    private void saveData(final String token) {
        final String cardNumber = cardNumberTextBox.getText().toString();

        new Thread (
                new Runnable() {
                    @Override
                    public void run() {
                        APIResponse response = API.savePaymentCardToCardStore(cardNumber, token,
                                ApplicationSettings.getSessionKey(IFCardUpdateActivity.this));
                        parseSaveDataResponse(response);
                    }
                }
        ).start();
    }

    /**
     * On 200 the data value is read as a string and parsed again as JSON for cardhash and
     * cardtype, which go straight to savePaymentCard on this same worker thread.
     */
    private void parseSaveDataResponse(APIResponse response) {
        if (response.response != null) {
            try {
                int status = response.response.getInt("status");
                if (status == 200) {
                    JSONObject data = new JSONObject(response.response.getString("data"));
                    savePaymentCard(data.getString("cardhash"), data.getString("cardtype"));
                } else {
                    cancelLoader();
                    // A 404 reuses the invalid-card alert from validate, and any other non-200
                    // status gets the technical error; either way the button is re-enabled.
                    if (status == 404) {
                        IFToolBox.showAlertDialog(this,
                                getDefaultIFDialogue(),
                                StringUtil.getString(R.string.pa_invalid_card_title),
                                StringUtil.getString(R.string.pa_invalid_card_error),
                                StringUtil.getString(R.string.ok),
                                null);
                    } else {
                        showError(ERROR_TECHNICAL);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            enableBottomBarButton();
                        }
                    });
                }
            } catch (JSONException e) {
                cancelLoader();
                showError(ERROR_TECHNICAL);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        enableBottomBarButton();
                    }
                });
            }
        } else {
            onNetworkError();
        }
    }

    /**
     * Runs on the worker thread started by saveData, makes the final save call synchronously and
     * parses its response right here.
     */
    private void savePaymentCard(String cardhash, String cardType) {
        // Hyphens are removed before the last four characters are taken, e.g.
        // "1234-5678-9012-3456" gives "3456"; validate has already accepted the number before this
        // point.
        String cardNumber = cardNumberTextBox.getText().toString().replace("-", "");
        String lastFour = cardNumber.substring(cardNumber.length() - 4);

        // Same 1-based month rule as in validate, so the server receives "1" to "12".
        String month = "" + (monthSpinner.getSelectedItemPosition() + 1);
        String year = yearSpinner.getSelectedItem().toString();
        String cvv = cvvTextBox.getText().toString();
        String zip = billingZipTextBox.getText().toString();
        // An unticked save box asks the server only to tokenize; the box is read even when it is
        // hidden.
        boolean tokenizeOnly = !saveCardBox.isChecked();

        String nameOnCard = nameOnCardTextBox.getText().toString();
        String addressLine1 = addressLine1TextBox.getText().toString();
        String addressLine2 = addressLine2TextBox.getText().toString();
        String citySearch = cityTextBox.getText().toString();
        // The state spinner is never empty, so a state code is always sent, even when the billing
        // address form is hidden.
        String stateSearch = stateSpinner.getSelectedItem().toString();
        String friendlyName = this.friendlyName.getText().toString();
        APIResponse response = API.savePaymentCard(ApplicationSettings.getParkerId(this), cardhash, month, year,
                cardType, lastFour, zip, cvv, nameOnCard, addressLine1,
                addressLine2, citySearch, stateSearch, resetPinInProgress, tokenizeOnly, friendlyName, ApplicationSettings.getSessionKey(this),
                ApplicationSettings.getVerificationKey(this), true);
        parseSaveResponse(response);
    }

    private void parseSaveResponse(APIResponse response) {
        JSONObject json = response.response;

        // The loader is cancelled first, so every outcome below starts without it.
        cancelLoader();

        if (json != null) {
            try {
                int status = json.getInt("status");
                if (status == 200) {
                    Gson gson = IFToolBox.newGson();
                    // Cached payment info in Parker and Cart is dropped before the new payment
                    // methods from the response are stored, so later reads see the updated cards.
                    Parker.invalidatePaymentInfo();
                    Cart.invalidatePaymentInfo();

                    JSONObject data = response.response.optJSONObject("data");
                    if (data != null) {
                        JSONObject paymentMethods = data.optJSONObject("paymentmethods");
                        if (paymentMethods != null) {
                            ParkerStatus.PaymentMethods pm = gson.fromJson(paymentMethods.toString(), ParkerStatus.PaymentMethods.class);

                            Parker.storePaymentsMethod(gson, pm);
                        }
                    }
                    // This is a local cardId taken from the save response, null when data or the
                    // key is missing; onSuccessfulCardSave adds the card extra only when the
                    // lookup returns a card.
                    final String cardId = data != null ? data.optString("cardid", null) : null;

                    // The reset flow finishes with result 100 and the new-PIN toast instead of
                    // returning the card.
                    if (resetPinInProgress) {
                        onSuccessfulCardEntry();
                    } else {
                        PaymentCard paymentCard = Parker.getCardByID(cardId, false);
                        onSuccessfulCardSave(paymentCard);
                    }
                } else {
                    // getInt throws when errorcode is missing, which falls to the JSON error
                    // branch below.
                    final int errorcode = json.getInt("errorcode");
                    // Dialogs and the button are touched on the UI thread, because this code runs
                    // on the save worker thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleErrorCode(errorcode);
                            enableBottomBarButton();
                        }
                    });
                }
            } catch (JSONException e) {
                PLog.e("parseSaveResponse :: " + e.getMessage());
                showError(ERROR_API);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        enableBottomBarButton();
                    }
                });
            }
        } else {
            onNetworkError();
        }
    }

    /**
     * Posted to the UI thread; result 100 is the value callers receive after a card is entered
     * during a PIN reset.
     */
    private void onSuccessfulCardEntry() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setResult(100);
                PToaster.makeToast(IFCardUpdateActivity.this,
                        (ViewGroup) getWindow().getDecorView(),
                        StringUtil.getString(R.string.info_first_new_pin),
                        PToaster.ToastType.SUCCESS);
                finish();
            }
        });
    }

    /**
     * Logs an add_payment_info event, shows the success toast and returns RESULT_OK with an intent
     * that carries the card only when one was found.
     */
    private void onSuccessfulCardSave(PaymentCard paymentCard) {
        sendEvent("add_payment_info", null);
        PToaster.makeToast(this,
                (ViewGroup) getWindow().getDecorView(),
                StringUtil.getString(R.string.pa_success_message),
                PToaster.ToastType.SUCCESS);

        Intent i = new Intent();

        if (paymentCard != null)
            i.putExtra("card", paymentCard);

        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Maps server error codes to dialogs: 868 and 869 share one, 103 reuses the invalid-card
     * message of validate, and 104 and 205 each have their own message. Any other code shows the
     * generic API error.
     */
    private void handleErrorCode(int errorcode) {
        switch(errorcode) {
            case 869:
            case 868:
                IFToolBox.showAlertDialog(this,
                        getDefaultIFDialogue(),
                        StringUtil.getString(R.string.pa_card_error_fraud_title),
                        StringUtil.getString(R.string.pa_card_error_fraud_error),
                        StringUtil.getString(R.string.ok),
                        null);
                break;
            case 104:
                IFToolBox.showAlertDialog(this,
                        getDefaultIFDialogue(),
                        StringUtil.getString(R.string.pa_invalid_card_title),
                        StringUtil.getString(R.string.pa_amex_error_message),
                        StringUtil.getString(R.string.ok),
                        null);
                break;
            case 205:
                IFToolBox.showAlertDialog(this,
                        getDefaultIFDialogue(),
                        StringUtil.getString(R.string.pa_invalid_card_title),
                        StringUtil.getString(R.string.pa_active_session_error),
                        StringUtil.getString(R.string.ok),
                        null);
                break;
            case 103:
                IFToolBox.showAlertDialog(this,
                        getDefaultIFDialogue(),
                        StringUtil.getString(R.string.pa_invalid_card_title),
                        StringUtil.getString(R.string.pa_invalid_card_error),
                        StringUtil.getString(R.string.ok),
                        null);
                break;
            default:
                showError(ERROR_API);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 117 is the request code initiateCardScan passes when it starts card.io.
        if (requestCode == 117) {
            String resultStr;

            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

                // Only the redacted number goes into the log text; the full formatted number goes
                // into the field, where the card watcher reformats it.
                resultStr = "Card Number: " + scanResult.getRedactedCardNumber() + "\n";
                cardNumberTextBox.setText(scanResult.getFormattedCardNumber());

                if (scanResult.isExpiryValid()) {
                    resultStr += "Expiration Date: " + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\n";

                    // A scanned month of 1 to 12 maps to spinner position 0 to 11, and the year is
                    // looked up by value in the year list.
                    monthSpinner.setSelection(scanResult.expiryMonth - 1);
                    yearSpinner.setSelection(yearsAdapter.getPosition(scanResult.expiryYear));

                }

                // The scanned CVV is not copied into the form; only its length is logged.
                if (scanResult.cvv != null) {
                    // Never log a raw CVV value.
                    resultStr += "CVV has " + scanResult.cvv.length() + " digits.\n";
                }

                if (scanResult.postalCode != null) {
                    resultStr += "Postal Code: " + scanResult.postalCode + "\n";
                    billingZipTextBox.setText(scanResult.postalCode);
                }

                // Set after the number, so it replaces the name the card watcher derived when the
                // number text was set above.
                setFriendlyName(scanResult.getCardType() + "-" + scanResult.getLastFourDigitsOfCardNumber());
                PLog.i("CARD TYPE :: " + scanResult.getCardType());
            }
            else {
                resultStr = "Scan was canceled.";
            }
            PLog.i("SCAN RESULT :: " + resultStr);
        }
    }

    TextWatcher onCardTextChangeListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text is ignored, so clearing the field leaves the icon and friendly name as
            // they were.
            if ((null != s) && (s.length() > 0)) {
                // The watcher detaches itself before setText and reattaches afterwards, so its own
                // rewrite does not trigger it again.
                cardNumberTextBox.removeTextChangedListener(this);

                String value = s.toString();
                String type;
                // Digits are extracted first, so type and formatting come from the digits alone,
                // whatever separators are already in the field.
                String cleanNumber = keepNumbersOnly(value);
                String formattedStr;

                type = PaymentCard.getCardType(cleanNumber);

                formattedStr = PaymentCard.getFormattedNumber(cleanNumber, type);
                cardNumberTextBox.setText(formattedStr);
                // The cursor is moved to the end because setText resets it.
                cardNumberTextBox.setSelection(cardNumberTextBox.length());

                put_card_icon(type);

                // A friendly name is filled once a type is known and at least 15 digits are typed,
                // with the type capitalised; e.g. type "abc" with digits ending 4321 gives
                // "Abc-4321". Otherwise the name field is cleared.
                if (!type.equals("") && cleanNumber.length() >= 15)  {
                    String cardNumber = cardNumberTextBox.getText().toString().replace("-", "");
                    String lastFour = cardNumber.substring(cardNumber.length() - 4);
                    String cardTypeStr = PaymentCard.getCardType(cleanNumber);
                    cardTypeStr = cardTypeStr.substring(0, 1).toUpperCase() + cardTypeStr.substring(1);

                    setFriendlyName(cardTypeStr + "-" + lastFour);
                } else {
                    friendlyName.getText().clear();
                }

                cardNumberTextBox.addTextChangedListener(this);
            }
        }
    };

    /**
     * Both callbacks run hideKeyboardAfterZip, so the check happens twice per edit.
     */
    TextWatcher onZipChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            hideKeyboardAfterZip();
        }
        @Override
        public void afterTextChanged(Editable s) {
            hideKeyboardAfterZip();
        }
    };

    /**
     * Both callbacks call changeTextBack, so it runs twice on every edit of the watched fields.
     */
    TextWatcher onBillingAddressField = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            changeTextBack();
        }
        @Override
        public void afterTextChanged(Editable s) {
            changeTextBack();
        }
    };

    private void changeTextBack() {
        String zip = billingZipTextBox.getText().toString();
        String nameonCard = nameOnCardTextBox.getText().toString();
        String addressLine1 = addressLine1TextBox.getText().toString();
        String cityStr = cityTextBox.getText().toString();
        String cardNo = cardNumberTextBox.getText().toString();

        if (operatorSettings.isFullBillingaddressEnabled()) {
            if (nameonCard.length() > 0 && addressLine1.length() > 0 && cityStr.length() > 0 && zip.length() > 0 && cardNo.length() > 0) {
            }
        }
    }

    private void setFriendlyName(String str) {
        friendlyName.setText(str);
    }

    /**
     * Matches type strings exactly and case-sensitively, unlike the icon row in initComponents; an
     * unmatched or empty type clears the icon.
     */
    private void put_card_icon(String type) {
        switch (type) {
            case "visa":
                cardIcon.setImageResource(R.drawable.card_visa);
                break;
            case "discover":
                cardIcon.setImageResource(R.drawable.card_discover);
                break;
            case "mastercard":
                cardIcon.setImageResource(R.drawable.card_mastercard);
                break;
            case "AmericanExpress":
                cardIcon.setImageResource(R.drawable.card_amex);
                break;
            default:
                cardIcon.setImageDrawable(null);
                break;
        }
    }

    /**
     * Closes the keyboard only at exactly six characters that pass isAlNumeric; e.g. "A1B2C3"
     * closes it, but a five-digit code does not.
     */
    private void hideKeyboardAfterZip() {
        if (billingZipTextBox.getText().length() == 6) {
            String zip = billingZipTextBox.getText().toString();

            if (isAlNumeric(zip)) {
                ViewUtils.hideSoftKeyboard(this);
            }
        }
    }

    /**
     * Besides letters and digits it accepts hyphens and requires at least one character, so
     * "12345-6789" matches and an empty string does not.
     */
    public boolean isAlNumeric(String s) {
        return s.matches("^[A-Za-z0-9-]+$");
    }

    /**
     * Drops every non-digit, e.g. "1234-56" becomes "123456".
     */
    private String keepNumbersOnly(CharSequence s) {
        return s.toString().replaceAll("[^0-9]", "");
    }

    public void onPrivacyClick(View v) {
        Intent i = new Intent(IFCardUpdateActivity.this, IFPrivacyActivity.class);
        startActivity(i);
    }

    /**
     * After a permanent refusal it explains and re-requests through IFToolBox from the dialog.
     * With permission it starts card.io if the device can scan, or warns if not. Without
     * permission it asks the system and returns, so the user must tap again once permission is
     * granted.
     */
    public void initiateCardScan(View v) {
        if (deniedCameraPermission) {
            IFToolBox.showAlertDialog(this,
                    dialogue,
                    StringUtil.getString(R.string.if_permission_title),
                    StringUtil.getString(R.string.if_permission_camera),
                    StringUtil.getString(R.string.ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogue.dismiss();
                            IFToolBox.requestPermission(IFCardUpdateActivity.this, Manifest.permission.CAMERA, true, null);
                        }
                    });
        } else {
            if (hasCameraPermission) {
                if (CardIOActivity.canReadCardWithCamera()) {
                    Intent intent = new Intent(this, CardIOActivity.class);

                    // Expiry is both required and scanned, while CVV and postal code are not asked
                    // for.
                    intent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
                    intent.putExtra(CardIOActivity.EXTRA_SCAN_EXPIRY, true);
                    intent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
                    intent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
                    startActivityForResult(intent, 117);
                    PLog.e("CardIO called!");
                } else {
                    PLog.i("Card.io :: Camera not supported");
                    PToaster.makeToast(this,
                            (ViewGroup) getWindow().getDecorView(),
                            StringUtil.getString(R.string.if_cardio_unsupported),
                            PToaster.ToastType.WARNING);
                }
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION_REQUEST);
                PLog.i("No camera permission. Requested and Returning.");
            }
        }
    }

    /**
     * Each entry is a two-digit number and a string key split at the hyphen; the row shows e.g.
     * "01 - " followed by the localized text for key "january". Position order matches month
     * number, which validate and savePaymentCard rely on.
     */
    private void populateMonthSpinner() {
        String monthsString = "01-january,02-february,03-march,04-april,05-may,06-june,07-july,08-august" +
                ",09-september,10-october,11-november,12-december";
        String[] monthsArray = monthsString.split(",");

        SpinnerAdapter<String> monthAdapter = new SpinnerAdapter<String>(this, monthsArray) {
            @Override
            public String getSpinnerRowContent(String str) {
                String[] parts = str.split("-");
                return String.format("%1$s - %2$s", parts[0], StringUtil.getString(parts[1]));
            }
        };
        monthsAdapter = monthAdapter;

        monthSpinner.setAdapter(monthAdapter);
    }

    /**
     * Called from worker threads; only the button change is posted to the UI thread here.
     */
    public void onNetworkError() {
        cancelLoader();
        showError(ERROR_API);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                enableBottomBarButton();
            }
        });
    }

    /**
     * Years run from the current year through YEARS_AHEAD more, inclusive, so an expiry year
     * outside that span has no position in the list.
     */
    private void populateYearSpinner() {
        Calendar cal = Calendar.getInstance();

        int currentYear = cal.get(Calendar.YEAR);
        List<Integer> yearsList = buildNumberList(currentYear, currentYear + YEARS_AHEAD);

        yearsAdapter = new ArrayAdapter<Integer>(this,
                R.layout.transit_spinner_row,
                R.id.spinnerRow,
                yearsList);
        yearsAdapter.setDropDownViewResource(R.layout.dropdown_row);
        yearSpinner.setAdapter(yearsAdapter);
    }

    private void populateStateSpinner() {
        // Fifty two-letter codes in alphabetical order; the first one is selected by default.
        states = Arrays.asList("AK,AL,AR,AZ,CA,CO,CT,DE,FL,GA,HI,IA,ID,IL,IN,KS,KY,LA,MA,MD,ME,MI,MN,MO,MS,MT,NC,ND,NE,NH,NJ,NM,NV,NY,OH,OK,OR,PA,RI,SC,SD,TN,TX,UT,VA,VT,WA,WI,WV,WY".split(","));

        stateAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_row,
                R.id.spinnerRow,
                states);
        stateAdapter.setDropDownViewResource(R.layout.dropdown_row);

        stateSpinner.setAdapter(stateAdapter);
    }

    private void designElements() {
        Typeface typeface = ViewUtils.getDefaultTypeFace(getApplicationContext());

        cardNumberTextBox.setTypeface(typeface);

        nameOnCardTextBox.setTypeface(typeface);
        addressLine1TextBox.setTypeface(typeface);
        addressLine2TextBox.setTypeface(typeface);
        cityTextBox.setTypeface(typeface);
        billingZipTextBox.setTypeface(typeface);
        cvvTextBox.setTypeface(typeface);

        friendlyName.setTypeface(typeface);

        saveCardBox.setTypeface(typeface);
    }

    /**
     * Inclusive on both ends, e.g. (5, 7) gives [5, 6, 7]; the list is empty when min exceeds max.
     */
    private List<Integer> buildNumberList(int minValue, int maxValue) {
        List<Integer> yearsList = new ArrayList<Integer>();

        for (int i = minValue; i <= maxValue; i++) {
            yearsList.add(i);
        }

        return yearsList;
    }

    @Override
    public void onMenuIconClicked() {
        // do nothing
    }

    @Override
    public void onCartIconClicked() {
        // do nothing
    }

    @Override
    public void onBackIconClicked() {
        navigateBack();
    }

    @Override
    public void onButtonClicked() {
        onSaveButtonClick();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the camera request is handled here. A denial counts as permanent when permission is
        // still missing and the system no longer wants a rationale shown.
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            hasCameraPermission = IFToolBox.hasPermission(this, Manifest.permission.CAMERA);

            deniedCameraPermission = !hasCameraPermission && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rechecks on every resume, so permission granted in system settings takes effect; the
        // denial flag is cleared only when permission is now held.
        hasCameraPermission = IFToolBox.hasPermission(this, Manifest.permission.CAMERA);

        if (hasCameraPermission) {
            deniedCameraPermission = false;
        }
    }

    @Override
    public void navigateBack() {
        // Used by the back icon and by a failed PIN-reset initiation; it reports cancel,
        // overriding any earlier result.
        PLog.i("Navigating back from card screen");
        setResult(RESULT_CANCELED);
        finish();
    }
}

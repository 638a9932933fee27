/*
 * Shows the transit cart, gets its fare from the server or from values cached in Cart, lets the
 * user apply a validation code and pick a payment method, and then submits the purchase. onCreate
 * reads an optional route JSON from the intent, binds views and calls calculateRates.
 * calculateRates either loads Cart's cached rates directly or starts enquireRates on a worker
 * thread, whose parseRates passes the reply to load and then to showCartItems on the UI thread.
 * showCartItems builds the list, the fee table and the payment row, and the pay-now button slides
 * in a confirmation box whose confirm step checks the wallet balance before makePayment posts the
 * purchase on another worker thread. Cart is the shared store for contents, cached fares, the
 * validation code and the chosen payment, and removing tickets or adding or removing a code clears
 * its fare cache before rates are fetched again.
 */
package com.branevia.mobile.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.widget.TextViewCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.branevia.mobile.R;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.adapters.IFCartItemAdapter;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.Response;
import com.branevia.mobile.i18n.PPTextView;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.Ticket;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.transit.utils.SwipeDismissListViewTouchListener;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Cart;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.Parker;
import com.branevia.mobile.utils.PaymentCard;
import com.branevia.mobile.utils.ZoneCashAccount;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cart activity for transit tickets: shows the fare, lets the user pick a
 * payment method and performs the purchase.
 */

public class IFTransitCartActivity extends IFActivity implements IFActivity.Navigation {

    /**
     * Request code for the payment-method picker started by initiatePaymentFragment;
     * onActivityResult applies a returned selection only when this code comes back with RESULT_OK.
     */
    private static final int PAYMENT_REQUEST = 101;

    private static final String TAG = "IFTransitCartActivity";

    /**
     * Created in initComponents; load uses it to turn each ticket's JSON from the fare response
     * into a Ticket.
     */
    private Gson gson;
    /**
     * Cart list backed by billedTicketsAdapter. It also carries the swipe-to-dismiss touch
     * listener, and its layout height changes while the confirmation box slides in and out.
     */
    private ListView ticketList;
    /**
     * Made visible by calculateRates once the cart has contents, and hidden again by onCartEmpty.
     */
    private RelativeLayout cartContent;

    /**
     * Message shown in place of cartContent when the cart has nothing in it.
     */
    private TextView cartEmpty;
    /**
     * Shared dialog host from getDefaultIFDialogue; the alerts, confirms, code entry and wallet
     * re-up prompt all go through it, and their click handlers dismiss or hide it.
     */
    private IFDialogue dialogue;

    // views controlling the validation code area
    private TextView validation_label;
    /**
     * Shown only when a validation code is both present and applied; tapping it drops the code and
     * asks for a new fare.
     */
    private TextView validation_remove;

    /**
     * True when a non-empty validation code is in play. It is a Boolean, so showCartItems treats
     * null, before any fare load, the same as false.
     */
    private Boolean hasValidation;

    /**
     * Payment row. Its accessibility delegate reads out the method label joined with
     * paymentModeText, and it gets accessibility focus after a method comes back from the picker.
     */
    private LinearLayout paymentWrap;
    /**
     * Icon of the chosen card; hidden for wallets, free rides, fully validated rides and when no
     * method is chosen.
     */
    private ImageView paymentModeIcon;
    /**
     * Name of the chosen method, a prompt to choose one, or the applied code's text; whatever it
     * shows for a card or wallet is also saved in Cart as the payment text.
     */
    private TextView paymentModeText;
    /**
     * Tappable area that opens the payment picker; enable_payments_options attaches its listener
     * and disable_payment_options removes it.
     */
    private LinearLayout paymentModeWrap;

    /**
     * Set by load when the fare total is exactly zero cents. A free ride skips method selection
     * and is billed with type "3".
     */
    private boolean isFreeRide;
    /**
     * Bottom-bar button from the base activity; its visibility is turned on and off by
     * show_button_payNow and hide_button_payNow as the payment state changes.
     */
    private Button payNowButton;
    // billed tickets in the cart
    private ArrayList<Ticket> billedTickets;
    /**
     * Number of cart tickets that can start right away, summed from each entry's "number" when its
     * Ticket says canBeUsedNow; e.g. an entry of 2 usable tickets plus an entry of 1 unusable
     * ticket gives 2. A positive value with use-now on asks for confirmation before paying and
     * opens a session screen afterwards.
     */
    private int canUseBilledTicket;

    /**
     * Cart entries parsed from Cart.getCartContents(), each an object with an "id" and a "number"
     * quantity. They are sent as they are in both the fare and purchase requests and are used to
     * look tickets up in the fare response; the field is null when the stored text is not a JSON
     * array.
     */
    private JSONArray ticketsInCart;
    /**
     * Rows of "namelabel"/"namevalue" pairs from the fare response or cache, drawn by
     * generateConfirmationTable.
     */
    private JSONArray feeSummary;

    /**
     * Fare total from "rateincents"; a boxed Integer, null until a load succeeds.
     */
    private Integer totalInCents;
    /**
     * Total minus the validated deduction, e.g. 500 with 200 validated leaves 300. Zero together
     * with an applied code means nothing is charged. The wallet balance checks unbox it, so they
     * rely on a completed load.
     */
    private Integer remainingInCents;

    /**
     * Wallet account matching Cart's selected zonecash id, refreshed in onResume and
     * onActivityResult. It is null when a card, nothing, or an unknown wallet is selected;
     * onConfirmButtonPressed reads its balance and offer for the wallet checks.
     */
    private ZoneCashAccount selectedZC;
    /**
     * Operator flags read in this activity: validation codes, delayed sessions and its default,
     * card billing, wallet billing and wallet-only payment.
     */
    private OperatorSettings operatorSettings;

    // used for cart row swipe funtionality
    private SwipeDismissListViewTouchListener swipeListener;

    // .. list view adapter
    private IFCartItemAdapter billedTicketsAdapter;

    // .. payment box elements
    private LinearLayout purchaseConfirmationBox;
    /**
     * Moved up by the confirmation box's measured height when the box slides in, and back down
     * when it leaves.
     */
    private RelativeLayout paymentDetailsContainer;

    // .. payment states
    private boolean paymentDone;
    /**
     * Whether the server applied the code. It is set from a non-blank "validationcode" in the fare
     * response or read back from Cart, and it stays null until the first load.
     */
    private Boolean validationApplied;
    /**
     * Code sent with the last fare enquiry, or the cached code when loading from Cart; the cache
     * path sets it to null when hasValidation is false.
     */
    private String validationCode;

    // route json
    private String routeJson;

    /**
     * Shown only when the operator allows delayed sessions; each change is written straight to
     * Cart, where the purchase request reads it.
     */
    private CheckBox useTicketsNow;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initComponents runs last, after the layout is set, because it looks views up with
        // findViewById and then starts the fare calculation.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if_transit_cart);
        getIntentData();
        initUI(STYLE_BACK, IFToolBox.getString(this, R.string.info_first_cart_activity_title), IFToolBox.getString(this, R.string.info_first_pay_now), true, this);

        setAppearance("slideAnimation");
        initComponents();
    }

    /**
     * Keeps routeJson only when the extra is present and non-empty; otherwise it stays null and
     * makePayment leaves "routejson" out of the purchase request.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        if (intent.getStringExtra("routeJson") != null && !intent.getStringExtra("routeJson").equals("")) {
            routeJson = intent.getStringExtra("routeJson");
        }
    }


    /**
     * Binds views and sets localized labels, hides every dynamic part until the fare is known,
     * wires swipe removal and the payment row's spoken text, and then starts the first fare
     * calculation.
     */
    private void initComponents() {
        operatorSettings = IFToolBox.getOperatorSettings(this);
        paymentDone = false;
        gson = IFToolBox.newGson();
        ticketList = (ListView) findViewById(R.id.if_cart_list);
        cartContent = (RelativeLayout) findViewById(R.id.info_first_content);
        cartEmpty = (TextView) findViewById(R.id.transit_cart_empty);
        // view controller elements
        validation_label = (TextView) findViewById(R.id.info_first_cart_validation_label);
        validation_remove = (TextView) findViewById(R.id.info_first_cart_validation_remove);
        useTicketsNow = (CheckBox) findViewById(R.id.useTicketsNow);
        useTicketsNow.setText(StringUtil.getString(R.string.transit_sta_use_ticket_now));
        cartEmpty.setText(IFToolBox.getString(this, R.string.info_first_cart_is_empty));
        validation_label.setText(IFToolBox.getString(this, R.string.info_first_cart_have_coupon_code));
        validation_remove.setText(IFToolBox.getString(this, R.string.info_first_cart_coupon_applied_delete));

        purchaseConfirmationBox = (LinearLayout) findViewById(R.id.payment_confirmation_box);
        paymentDetailsContainer = (RelativeLayout) findViewById(R.id.info_first_cart_container);

        //initial view states
        cartEmpty.setVisibility(View.GONE);
        // Everything dynamic starts hidden; calculateRates and showCartItems reveal only the parts
        // that apply to the loaded fare.
        cartContent.setVisibility(View.GONE);
        validation_label.setVisibility(View.GONE);
        validation_remove.setVisibility(View.GONE);
        useTicketsNow.setVisibility(View.GONE);

        payNowButton = getBottomBarButton();
        dialogue = getDefaultIFDialogue();

        paymentWrap = (LinearLayout) findViewById(R.id.payment_wrap);
        paymentModeWrap = (LinearLayout) paymentWrap.findViewById(R.id.info_first_cart_payment_mode);
        paymentModeIcon = (ImageView) paymentWrap.findViewById(R.id.info_first_cart_payment_mode_icon);
        paymentModeText = (TextView) paymentWrap.findViewById(R.id.info_first_cart_payment_mode_text);

        // Pay-now stays hidden until determinePaymentOption finds a method or a ride that needs
        // none.
        hide_button_payNow();

        // Swipe a cart row to remove its tickets
        swipeListener = new SwipeDismissListViewTouchListener(ticketList,
                new SwipeDismissListViewTouchListener.DismissCallbacks() {
                    // Once payment has gone through, rows can no longer be swiped away, so a paid
                    // cart cannot be edited.
                    @Override
                    public boolean canDismiss(int position) {
                        return !paymentDone;
                    }

                    @Override
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                        // Positions arrive from the highest down, so removing a higher index first
                        // keeps the lower ones pointing at the same adapter rows. Each removal
                        // rewrites Cart and calls calculateRates; a failure is logged and the loop
                        // moves on to the next position.
                        for (int position : reverseSortedPositions) {
                            try {
                                removeTickets(position);
                            } catch (Exception e) {
                                PLog.e(TAG, "Error while removing ticket on swipe " + e.getMessage());
                            }
                        }
                    }
                });
        // The same listener handles touches, and its scroll listener lets it react to list
        // scrolling as well.
        ticketList.setOnTouchListener(swipeListener);
        ticketList.setOnScrollListener(swipeListener.makeScrollListener());

        // Replaces the row's spoken text with the method label and the current method joined by a
        // period, e.g. a label "Payment method" and text "My card" are read as "Payment method.My
        // card".
        ViewCompat.setAccessibilityDelegate(paymentWrap, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);

                info.setText(TextUtils.join(".", new String[]{StringUtil.getString(R.string.info_first_cart_payment_method_label), paymentModeText.getText().toString()}));
            }
        });
        // Null means the first fare is asked for without a validation code.
        calculateRates(null);
    }

    /**
     * Entry point for every fare refresh. An empty or blank cart goes to onCartEmpty and stops
     * there. Otherwise the cart JSON is parsed, the content view is shown, and either Cart's
     * cached fare is loaded on the calling thread with load(null) and showCartItems, or a server
     * enquiry starts with the given code.
     */
    private void calculateRates(String validationCode) {
        String cartItems = Cart.getCartContents();

        if (cartItems == null || "".equals(cartItems.trim())) {
            onCartEmpty();
            return;
        }

        try {
            // A cart string that is not a JSON array leaves ticketsInCart null.
            ticketsInCart = new JSONArray(cartItems);
        } catch (Exception e) {
            ticketsInCart = null;
        }

        cartEmpty.setVisibility(View.GONE);
        cartContent.setVisibility(View.VISIBLE);

        // Cached rates avoid the network; this branch is taken when Cart still holds a fare from
        // an earlier calculation that nothing has cleared.
        if (Cart.hasCachedInfo()) {
            load(null);
            showCartItems();
        } else {
            enquireRates(validationCode);
        }
    }

    /**
     * Shows a loader, then posts the cart to "calculatetransitrate" on a new thread with the
     * parker id and a JSON body holding the tickets, "multiTicket" set to "0" and, when given,
     * "validationcode". parseRates handles the reply on that same worker thread.
     */
    private void enquireRates(final String validationCode) {
        // Stored before the request because load reads this field, not the response, to decide
        // hasValidation.
        this.validationCode = validationCode;
        showLoader(IFToolBox.getString(this, R.string.transit_retrieve_fare));
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject request = new JSONObject();
                try {
                    request.put("tickets", ticketsInCart);
                    request.put("multiTicket", "0");
                    if (validationCode != null) {
                        request.put("validationcode", validationCode);
                    }
                } catch (Exception e) {
                    // A JSON error here is only logged, and the request still goes out with the
                    // keys already added.
                    PLog.e(TAG, "Weird! Somethings wrong while building params to enquire fare!");
                }
                String requestJson = request.toString();
                PLog.i(TAG, "Requested with parameters :: " + requestJson);

                // creating the http request
                HashMap<String, String> requestParams = new HashMap<String, String>();
                requestParams.put("parkerid", ApplicationSettings.getParkerId(IFTransitCartActivity.this));
                requestParams.put("jsonParams", requestJson);

                APIResponse response = API.callApiFunction("calculatetransitrate", requestParams, ApplicationSettings.getSessionKey(IFTransitCartActivity.this));
                parseRates(response);
            }
        }).start();
    }

    /**
     * Runs on the worker thread. A success whose "data" is a JSON object goes to load and then to
     * showCartItems on the UI thread; a missing or null "data" with error code 402 or 403 shows
     * the invalid-code dialog; every other case ends in a technical or API error.
     */
    private void parseRates(final APIResponse response) {

        if (response.status == Response.RequestStatus.SUCCESS) {

            JSONObject res = response.response;

            if (res != null) {
                // optString turns a JSON null into the text "null", so that text is treated the
                // same as a missing key.
                if (res.has("data") && !res.optString("data").equals("null")) {
                    JSONObject data = null;
                    try {
                        // A "data" that is not a JSON object fails this cast and is reported as a
                        // technical error instead of being loaded.
                        data = (JSONObject) res.opt("data");
                    } catch (Exception e) {
                        PLog.e(TAG, "You made it!! the data just returned is an array ? :O");
                        showError(ERROR_TECHNICAL);
                        return;
                    }

                    // load only parses data and writes fields and Cart, so it runs here on the
                    // worker thread; the view work waits for runOnUiThread.
                    load(data);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showCartItems();
                            cancelLoader();
                        }
                    });
                } else {
                    if (res.has("errorcode")) {
                        int errorCode = res.optInt("errorcode");
                        // Codes 402 and 403 both lead to the rejected-code dialog; any other code
                        // is a technical error.
                        switch (errorCode) {
                            case 402:
                            case 403:
                                OnInvalidValidation();
                                break;
                            default:
                                showError(ERROR_TECHNICAL);

                        }
                    } else {
                        showError(ERROR_TECHNICAL);
                    }
                }
            } else {
                showError(ERROR_TECHNICAL);
            }
        } else {
            showError(ERROR_API);
        }
    }

    /**
     * Fills the fare fields either from Cart's cache, when the argument is null, or from a fresh
     * response, which it also stores back into Cart so the next calculateRates can skip the
     * network. It then rebuilds billedTickets by looking up each cart entry's "id" in the tickets
     * object and adds up canUseBilledTicket. Any failure is logged and leaves the fields as far as
     * they had got.
     */
    private void load(JSONObject ticketDetails) {

        boolean tryingFromCache = (ticketDetails == null);

        try {
            String billedTicketsInfo;
            if (tryingFromCache) {

                // From the cache, a code counts when it was applied or is non-empty; e.g. applied
                // true keeps the code, while applied null and no code give hasValidation false and
                // clear validationCode.
                this.validationCode = Cart.getValidationCode();
                this.validationApplied = Cart.getValidationApplied();
                this.hasValidation = (this.validationApplied != null && validationApplied) || this.validationCode != null && !this.validationCode.isEmpty();
                this.validationCode = this.hasValidation ? this.validationCode : null;

                totalInCents = Cart.getTotalFeeInCents();
                remainingInCents = Cart.getRemainingAmountInCents();
                feeSummary = new JSONArray(Cart.getFeeSummary());
                billedTicketsInfo = Cart.getBilledTickets();
                ticketDetails = new JSONObject(billedTicketsInfo);
            } else {
                // validationApplied follows the code the server echoes back, while hasValidation
                // follows the code this activity sent; e.g. sending "ABC" that the server leaves
                // out gives hasValidation true and validationApplied false.
                this.validationApplied = !ticketDetails.optString("validationcode").trim().equals("");
                this.hasValidation = this.validationCode != null && !this.validationCode.isEmpty();
                totalInCents = ticketDetails.optInt("rateincents");
                int validationDeduction = ticketDetails.optInt("validatedamountincents");
                // E.g. "rateincents" 500 and "validatedamountincents" 200 give remainingInCents
                // 300; optInt gives 0 for a missing key, so without a deduction the remaining
                // amount equals the total.
                remainingInCents = totalInCents - validationDeduction;
                feeSummary = ticketDetails.optJSONArray("feesummary");
                // From here ticketDetails is the "tickets" object keyed by ticket id, the same
                // shape the cache branch reads back from Cart.getBilledTickets().
                ticketDetails = ticketDetails.optJSONObject("tickets");
                // The validation values are cached only when a code was sent, so a fare without a
                // code stores nulls for them.
                Cart.storeRates(ticketDetails.toString(), hasValidation ? validationApplied : null, hasValidation ? validationCode : null, totalInCents, remainingInCents, feeSummary.toString());
            }

            // Only an exact zero total makes a free ride; a null total does not.
            isFreeRide = totalInCents != null && totalInCents == 0;
            billedTickets = new ArrayList<Ticket>();

            canUseBilledTicket = 0;
            PLog.e(TAG, "ticet json :: " + ticketDetails.toString());
            // Walks the cart entries rather than the response keys, so billedTickets follows cart
            // order. An entry whose id is missing from the response is skipped with a log and adds
            // nothing to canUseBilledTicket.
            for (int i = 0; i < ticketsInCart.length(); i++) {
                try {
                    Ticket ticket = gson.fromJson(ticketDetails.getJSONObject(ticketsInCart.getJSONObject(i).optString("id")).toString(), Ticket.class);
                    billedTickets.add(ticket);
                    canUseBilledTicket += ticket.canBeUsedNow()? ticketsInCart.getJSONObject(i).optInt("number") : 0;
                } catch (Exception e) {
                    PLog.e(TAG, "Error while adding billed ticket @ " + i);
                }
            }
        } catch (Exception e) {
            PLog.e(TAG, "Error while loading fareInfo :: " + tryingFromCache + " : " + e.getMessage());
        }
    }

    /**
     * Posted to the UI thread because parseRates calls it from the worker thread; it stops the
     * loader and shows the failure alert, whose OK handler calls onBackPressed.
     */
    private void OnInvalidValidation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelLoader();
                IFToolBox.showAlertDialog(IFTransitCartActivity.this,
                        dialogue,
                        true,
                        IFToolBox.getString(IFTransitCartActivity.this,
                                R.string.vw_verify_failure_title),
                        IFToolBox.getString(IFTransitCartActivity.this,
                                R.string.vw_code_error_message),
                        IFToolBox.getString(IFTransitCartActivity.this,
                                R.string.ok).toUpperCase(),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                IFTransitCartActivity.this.onBackPressed();
                            }
                        });
            }
        });
    }

    /**
     * Must run on the UI thread after load. It rebuilds the adapter from billedTickets and
     * ticketsInCart, syncs Cart's count with the adapter's total, sets up the coupon row when the
     * operator enables validation, settles the use-now default, draws the fee table and finally
     * chooses the payment state.
     */
    private void showCartItems() {

        billedTicketsAdapter = new IFCartItemAdapter(this, R.layout.transit_cart_ticket_item, billedTickets, ticketsInCart);
        ticketList.setAdapter(billedTicketsAdapter);

        // The cart count in Cart and the badge are refreshed from the adapter after every fare
        // load.
        Cart.setCartCount(billedTicketsAdapter.getTotalCount());
        refreshCartCount();

        if (operatorSettings.isValidationEnabled()) {

            // alter the coupon button based on the changes.
            // .. there is no code now
            if (this.hasValidation == null || !this.hasValidation || this.validationApplied == null || !this.validationApplied) {
                validation_label.setText(IFToolBox.getString(this, R.string.info_first_cart_have_coupon_code));
                validation_label.setVisibility(View.VISIBLE);
                validation_remove.setVisibility(View.GONE);
            }

            // .. we are in the code area
            else {
                validation_label.setText(StringUtil.getString(R.string.info_first_cart_validation_applied, this.validationCode));
                validation_label.setVisibility(View.VISIBLE);
                validation_remove.setVisibility(View.VISIBLE);
            }

            // Attach event listeners
            validation_label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getValidationCode();
                }
            });

            validation_remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeValidationCode();
                }
            });
        }

        // When no choice is stored yet, the default is the opposite of the operator's
        // delayed-session default, and it is saved so later loads and the purchase request use the
        // same value.
        Boolean usingTicketsNow = Cart.getUsingTicketsNow();

        if (usingTicketsNow == null) {
            usingTicketsNow = !operatorSettings.isTransitDelayedSessionDefaultValue();
            Cart.setUsingTicketsNow(usingTicketsNow);
        }

        // Without delayed sessions the checkbox stays hidden, but the stored value still sets the
        // purchase request's "delaySession" and which screen opens after paying.
        if (operatorSettings.isTransitDelayedSessionEnabled()) {
            useTicketsNow.setChecked(usingTicketsNow);
            useTicketsNow.setVisibility(View.VISIBLE);
            useTicketsNow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Cart.setUsingTicketsNow(isChecked);
                }
            });
            PLog.i(TAG, "Operator is allowing a delayed Session");
        } else {
            PLog.i(TAG, "Operator is not allowing a delayed Session");
        }

        // A null summary skips the table and leaves any earlier one in place; otherwise the old
        // table is removed before the new one is added, so reloads do not duplicate rows.
        View feeSummaryTable = generateConfirmationTable(feeSummary);
        if (feeSummaryTable == null) {
            PLog.e(TAG, "FeeSummary Table came null! Check response for proper keys");
        } else {
            LinearLayout detail = (LinearLayout) findViewById(R.id.info_first_cart_detail);
            detail.removeAllViews();
            detail.addView(feeSummaryTable, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Runs last because it reads isFreeRide, validationApplied and remainingInCents set by
        // load.
        determinePaymentOption();
    }

    /**
     * generates a table based on the json passed in. The keys expected are
     * "namelabel" (textLeft) && "namevalue" (textRight)
     *
     * @param summary
     * @return
     */
    private View generateConfirmationTable(JSONArray summary) {
        // Null means there is nothing to draw, and showCartItems then leaves the detail area as it
        // was.
        if (summary == null) {
            return null;
        }

        TableLayout summaryTable = new TableLayout(this);
        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The value column may both shrink and stretch, so long amounts take the remaining width
        // instead of widening the table.
        summaryTable.setColumnShrinkable(1, true);
        summaryTable.setColumnStretchable(1, true);

        // Passing true makes the row for the last entry the bold total row.
        ArrayList<TableRow> rows = getRowsForItems(summary, true);
        // rows is null for an empty summary
        if (rows != null) {
            for (int i = 0; i < rows.size(); i++) {
                summaryTable.addView(rows.get(i), rowParams);
            }
        }
        return summaryTable;
    }

    /**
     * Turns each object in the array into a two-column row; entries that are not objects are
     * skipped, and a missing "namelabel" or "namevalue" leaves that cell's text null. With total
     * set only the last index is bold, e.g. for 3 entries the row at index 2; if that last entry
     * is skipped, no row is bold.
     */
    private ArrayList<TableRow> getRowsForItems(JSONArray array, boolean total) {

        if (array == null) {
            return null;
        }

        ArrayList<TableRow> rows = null;
        if (array.length() > 0) {
            rows = new ArrayList<TableRow>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject feeRow = array.optJSONObject(i);
                if (feeRow == null) {
                    continue;
                }

                String feename = null;
                String feevalue = null;

                if (feeRow.has("namelabel")) {
                    feename = feeRow.optString("namelabel");
                }

                if (feeRow.has("namevalue")) {
                    feevalue = feeRow.optString("namevalue");
                }

                TableRow row;
                if (total) {
                    row = buildSummaryRow(this, feename, feevalue, i == array.length() - 1);
                } else {
                    row = buildSummaryRow(this, feename, feevalue, false);
                }

                rows.add(row);
            }
        }

        return rows;
    }

    /**
     * Constructs a table row with the parameters passed in
     *
     * @param context
     * @param value1
     * @param value2
     * @param total   whether the value represents a total. In which case we will render the text bold
     * @return a TableRow to be added to the table
     */
    private static TableRow buildSummaryRow(Context context, String value1, String value2, boolean total) {
        // Both cells share one style; only the value cell differs, with single-line, end-aligned
        // and optionally bold text.
        TableRow row = new TableRow(context);
        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        PPTextView row_value1 = new PPTextView(context);

        TextViewCompat.setTextAppearance(row_value1, R.style.info_first_dialogue_labels);

        row_value1.setText(value1);

        PPTextView row_value2 = new PPTextView(context);

        TextViewCompat.setTextAppearance(row_value2, R.style.info_first_dialogue_labels);

        row_value2.setText(value2);
        // One line and end gravity keep the amounts lined up on the right edge of the table.
        row_value2.setSingleLine(true);
        row_value2.setGravity(Gravity.END);

        if (total) {
            row_value2.setTypeface(row_value2.getTypeface(), Typeface.BOLD);
        }

        row.addView(row_value1, rowParams);
        row.addView(row_value2, rowParams);

        // Making each row focusable lets focus, including a screen reader's, move through the
        // summary one row at a time.
        row.setFocusable(true);
        row.setFocusableInTouchMode(true);

        return row;
    }

    /**
     * Based on various flags determine what happens
     */
    private void determinePaymentOption() {

        // A zero fare needs no method: the text says none is required, the row is greyed and not
        // clickable, and pay-now is shown at once.
        if (this.isFreeRide) {
            // Hide payment modes
            paymentModeIcon.setVisibility(View.GONE);
            paymentModeText.setText(StringUtil.getString(R.string.info_first_no_payment_method_required));

            // Kill the option and show payNow
            disable_payment_options();
            show_button_payNow();

        } else {
            // Called for its side effect: with a single usable method it writes that method into
            // Cart, so the Cart reads below pick it up.
            if (checkForSinglePaymentOption()) {
                PLog.i(TAG, "Single payment mode!");
            } else {
                PLog.i(TAG, "Multiple payment mode!");
            }

            // An applied code that leaves nothing to pay, e.g. total 300 with 300 validated, is
            // handled like a free ride: the code's text replaces the method and the picker is
            // disabled.
            boolean validatedGuestRide = this.validationApplied != null && this.validationApplied && remainingInCents == 0;
            boolean hasCartSelection = Cart.getHasSelectedPaymentMethod() != null && Cart.getHasSelectedPaymentMethod();


            // Text order: a code covering everything, then Cart's saved payment text, then a
            // prompt to choose. In the middle branch Cart.getPaymentText() is read again after
            // checkForSinglePaymentOption runs a second time, so a single method it just stored is
            // shown.
            paymentModeText.setText(validatedGuestRide ? StringUtil.getString(R.string.info_first_cart_validation_applied, this.validationCode) : Cart.getPaymentText() == null ? (
                    checkForSinglePaymentOption() ? Cart.getPaymentText() : IFToolBox.getString(this, R.string.pma_select_method)
            ) : Cart.getPaymentText());
            // The icon appears only when Cart holds a card drawable and the ride is not fully
            // validated; wallets store a null drawable, so they show text only.
            if (Cart.getPaymentDrawable() != null && !validatedGuestRide) {
                paymentModeIcon.setImageResource(Cart.getPaymentDrawable());
                paymentModeIcon.setVisibility(View.VISIBLE);

            } else {
                paymentModeIcon.setVisibility(View.GONE);
            }

            if (validatedGuestRide) {
                disable_payment_options();
            } else {
                enable_payments_options();
            }

            // Pay-now appears only when Cart reports a chosen method or the ride is fully
            // validated.
            if (hasCartSelection || validatedGuestRide) {
                show_button_payNow();
            } else {
                hide_button_payNow();
            }
        }
    }

    /**
     * Check payment types that are enabled. Try to figure out if the app should
     * use a single payment stream OR provide a selection option.
     *
     * @return
     */
    private boolean checkForSinglePaymentOption() {

        // Invalid payment info means no method is picked automatically.
        if (!Parker.isPaymentInfoValid()) {
            return false;
        }

        PaymentCard[] allowedCards = null;
        ZoneCashAccount[] allowedAccounts = null;

        // Each operator flag counts as on only when it equals 1, and cards or wallets are fetched
        // only for billing types that are on.
        int cardBillingEnabled = operatorSettings.getCardBillingEnabled();
        int zonecashEnabled = operatorSettings.getZonecashEnabled();
        int whitelabelZonecashOnlyPaymentMethod = operatorSettings.getWhitelabelZonecashOnlyPaymentMethod();


        if (cardBillingEnabled == 1) {
            allowedCards = Parker.getPaymentCards();
        }
        if (zonecashEnabled == 1) {
            allowedAccounts = Parker.getZoneCashAccounts();
        }

        // Wallet-only operators pick a method automatically only when there is exactly one wallet,
        // storing it as billing type "2"; zero or several wallets return false without touching
        // Cart, and cards are not looked at in this branch.
        if (whitelabelZonecashOnlyPaymentMethod == 1) {
            if (allowedAccounts != null && allowedAccounts.length == 1) {
                // set as selected payment
                Cart.setBillingType("2");
                Cart.setSelectedCardId(null);
                Cart.setPaymentDrawable(null);
                Cart.setPaymentText(allowedAccounts[0].getOffer().getName());
                Cart.setSelectedZonecashId(allowedAccounts[0].getZonecashId());
                return true;
            }
            return false;
        }

        // Both cards and wallets present means the user must choose. Wallets without cards also
        // end in false, even a single wallet, because only the branch with no wallets picks
        // anything.
        if (allowedAccounts != null && allowedAccounts.length > 0 && (allowedCards != null && allowedCards.length > 0)) {
            // + accounts + cards
            return false;
        } else if (allowedAccounts == null || allowedAccounts.length == 0) {

            // - accounts

            if (allowedCards != null && allowedCards.length > 0 && allowedCards.length == 1) {

                // - accounts + 1 card
                // set this as 'selected'
                PaymentCard selectedPaymentCard = allowedCards[0];
                // A lone card is stored as billing type "1" with its id, icon and name, the same
                // fields onActivityResult writes for a picked card.
                Cart.setBillingType("1");
                Cart.setSelectedCardId(selectedPaymentCard.getId());
                Cart.setPaymentDrawable(PaymentCard.getResourceForCardType(selectedPaymentCard));
                Cart.setPaymentText(selectedPaymentCard.getCardName());
                return true;

            }
        }

        // - multiple cards
        return false;
    }

    /**
     * Clears all of Cart, refreshes the badge, swaps in the empty message and hides pay-now, so an
     * empty cart cannot be bought.
     */
    private void onCartEmpty() {
        Cart.invalidate();
        refreshCartCount();
        cartContent.setVisibility(View.GONE);
        cartEmpty.setVisibility(View.VISIBLE);
        hide_button_payNow();
    }

    /**
     * Re-checks the stored choice each time the screen comes back. A card id not among the
     * parker's cards, or a wallet id that no longer resolves, clears Cart's payment info, shows
     * the choose prompt and hides pay-now. A wallet that still resolves gets its text rebuilt with
     * its current balance when the billing type is "2".
     */
    @Override
    public void onResume() {
        super.onResume();

        if (Cart.getSelectedCardId() != null) {
            if (!validateCard()) {
                Cart.invalidatePaymentInfo();
                paymentModeIcon.setVisibility(View.GONE);
                paymentModeText.setText(StringUtil.getString(R.string.pma_select_method));
                hide_button_payNow();
            }
        }

        if (Cart.getSelectedZonecashId() != null) {
            selectedZC = Parker.getZoneCashAccountByID(Cart.getSelectedZonecashId(), false);
            if (selectedZC == null) {
                Cart.invalidatePaymentInfo();
                paymentModeIcon.setVisibility(View.GONE);
                paymentModeText.setText(StringUtil.getString(R.string.pma_select_method));
                hide_button_payNow();
            } else {
                if (Cart.getBillingType() != null && "2".equals(Cart.getBillingType())) {
                    // Wallet text is the offer name followed by the formatted balance in square
                    // brackets; it is saved in Cart as well so determinePaymentOption shows the
                    // same text later.
                    String walletText = selectedZC.getOffer().getName() + " [" + ViewUtils.getDollarsFromCents(selectedZC.getBalanceInCents()) + "]";
                    paymentModeText.setText(walletText);
                    Cart.setPaymentText(walletText);
                }
            }
        } else {
            this.selectedZC = null;
        }

        // The cart may have been emptied while this screen was away, so its contents are checked
        // again here.
        String cartItems = Cart.getCartContents();
        if (cartItems == null || "".equals(cartItems.trim())) {
            onCartEmpty();
        }
    }

    /**
     * True only when the selected card id matches one of the parker's current cards; no cards at
     * all gives false.
     */
    private boolean validateCard() {
        PaymentCard[] cards = Parker.getPaymentCards();
        if (cards != null && cards.length > 0) {
            for (PaymentCard card : cards) {
                if (card.getId().equals(Cart.getSelectedCardId())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result first closes the confirmation box with no animation. On cancel, pay-now is
        // hidden unless Cart already has a chosen method. On OK from the picker, the
        // "billingtype_id" extra decides what is stored: "1" saves the card, "2" the wallet, and
        // "3" only clears selectedZC.
        super.onActivityResult(requestCode, resultCode, data);

        // dismissPurchaseConfirmation also shows pay-now, which the cancel branch may hide again
        // right after.
        dismissPurchaseConfirmation(0);

        if (resultCode == RESULT_CANCELED) {
            if (Cart.getHasSelectedPaymentMethod() == null || !Cart.getHasSelectedPaymentMethod()) {
                hide_button_payNow();
            }
            PLog.i(TAG, "Cancelled!");
            return;
        }

        if (resultCode == RESULT_OK) {
            if (requestCode == PAYMENT_REQUEST) {
                // return OK

                switch (data.getStringExtra("billingtype_id")) {
                    case "3":
                        selectedZC = null;
                        // do nothing
                        break;
                    case "1":
                        PaymentCard selectedCard = data.getParcelableExtra("card");
                        this.selectedZC = null;
                        if (selectedCard != null) {
                            Cart.setBillingType("1");
                            Cart.setSelectedCardId(selectedCard.getId());
                            paymentModeIcon.setImageResource(PaymentCard.getResourceForCardType(selectedCard));
                            paymentModeIcon.setVisibility(View.VISIBLE);
                            Cart.setPaymentDrawable(PaymentCard.getResourceForCardType(selectedCard));
                            paymentModeText.setText(selectedCard.getCardName());
                            Cart.setPaymentText(selectedCard.getCardName());
                            show_button_payNow();
                        } else {
                            PLog.e(TAG, "No card flow. Check card propagation");
                        }
                        break;
                    case "2": {
                        final String walletId = data.getStringExtra("zoneCashId");

                        if (walletId != null) {
                            selectedZC = Parker.getZoneCashAccountByID(walletId, false);
                            if (selectedZC != null) {
                                // A wallet whose balance is below the remaining fare is still
                                // selected; the toast is only a warning, and
                                // onConfirmButtonPressed does the check that can stop the
                                // purchase.
                                if (remainingInCents > selectedZC.getBalanceInCents()) {
                                    PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.zc_insufficient_balance), PToaster.ToastType.WARNING);
                                }
                                Cart.setBillingType("2");
                                Cart.setSelectedZonecashId(walletId);
                                paymentModeIcon.setVisibility(View.GONE);
                                Cart.setPaymentDrawable(null);
                                String walletText = selectedZC.getOffer().getName() + " [" + ViewUtils.getDollarsFromCents(selectedZC.getBalanceInCents()) + "]";
                                paymentModeText.setText(walletText);
                                Cart.setPaymentText(walletText);
                                show_button_payNow();
                            }
                        } else {
                            selectedZC = null;
                            PLog.e(TAG, "No ZoneCashId. Check ZoneCashId propagation");
                        }

                        break;
                    }

                    default:
                        PLog.e(TAG, "Cart : deafault paymentMode :/");
                }

                // Posted so focus moves after the row's new text has been set and laid out.
                paymentWrap.post(new Runnable() {
                    @Override
                    public void run() {
                        paymentWrap.performAccessibilityAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS, new Bundle());
                    }
                });
            }
        }
    }


    // ///////////////////////////////////////////////////////////////
    // UI Controls and actions
    // ///////////////////////////////////////////////////////////////
    @Override
    public void onCartIconClicked() {
    }

    @Override
    public void onMenuIconClicked() {
    }

    public void onConfirmButtonPressed(View v) {
        // For a wallet (billing type "2") the balance must reach the remaining fare plus the
        // offer's recharge threshold, otherwise one of four paths follows; any other billing type
        // goes straight to confirmPayment. The tracker event is sent unless a cash-wallet or
        // missing-card alert returned early.
        if ("2".equals(Cart.getBillingType())) {
            if (selectedZC != null) {
                // confirm that the balance is good enough
                int minimumRequiredBalance = remainingInCents + selectedZC.getOffer().getRechargeThreshold();
                if (minimumRequiredBalance > selectedZC.getBalanceInCents()) {

                    // .. cash based
                    if (selectedZC.getOffer().isCashWallet()) {

                        IFToolBox.showAlertDialog(this, dialogue, StringUtil.getString(R.string.zc_insufficient_balance), StringUtil.getString(R.string.zc_insufficient_balance_cash_recharge), StringUtil.getString(R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showZCDetailActivity();
                                dialogue.dismiss();
                            }
                        });
                        return;
                    }
                    // .. card based
                    else {
                        // An auto-refill wallet with a card goes to confirmWalletReUp, which asks
                        // before charging; without a card, and for wallets without auto-refill, an
                        // alert leads to the wallet detail screen instead.
                        if (selectedZC.isAutoRefill()) {
                            if (selectedZC.getOfferCard() == null) {
                                IFToolBox.showAlertDialog(this, dialogue, StringUtil.getString(R.string.zonecash_nocard_label), StringUtil.getString(R.string.info_first_zc_no_card), StringUtil.getString(R.string.ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showZCDetailActivity();
                                        dialogue.dismiss();
                                    }
                                });
                                return;
                            }
                            confirmWalletReUp();
                        } else {
                            IFToolBox.showAlertDialog(this, dialogue, StringUtil.getString(R.string.zc_insufficient_balance), StringUtil.getString(R.string.zc_insufficient_balance_no_recharge), StringUtil.getString(R.string.ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showZCDetailActivity();
                                    dialogue.dismiss();
                                }
                            });
                        }
                    }
                } else {
                    // confirm payment
                    confirmPayment();
                }
            } else {
                PLog.e(TAG, "No zc account found for id " + Cart.getSelectedZonecashId());
            }
        } else {
            confirmPayment();
        }
        sendTrackerEvent(R.string.ga_category_cart, R.string.ga_action_cart_btn_pay_purchase);
    }

    /**
     * Re up amount and prompt for a refill
     */
    private void confirmWalletReUp() {
        // Finds the smallest whole number of refills, at least one, that lifts the balance to
        // threshold plus fare; e.g. refill 500, balance 0, threshold 1000 and fare 300 need 1300,
        // so the amount goes 500, 1000, 1500 and stops at 1500.
        int refillAmtInCents = selectedZC.getRefillAmtInCents();
        int balanceInCents = selectedZC.getBalanceInCents();
        int minimumBalanceInCents = selectedZC.getOffer().getRechargeThreshold();

        int amountToBeUpped = refillAmtInCents;
        while (amountToBeUpped + balanceInCents < (minimumBalanceInCents + remainingInCents)) {
            amountToBeUpped += refillAmtInCents;
        }

        PLog.i(TAG, String.format(Locale.US, "Required: %1$d | Bal: %2$d | Min bal: %3$d | Refill: %4$d | Re up :: %5$d", remainingInCents, balanceInCents, minimumBalanceInCents, refillAmtInCents, amountToBeUpped));

        // Builds the prompt by hand: an explanation, the re-up amount, a minimum-balance line when
        // a threshold exists, and a confirm button, all in one vertical column.
        RelativeLayout view = new RelativeLayout(this);
        int marginInPX = IFToolBox.getPX(this, 8);
        int verticalPadding = IFToolBox.getPX(this, 10);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(0, verticalPadding, 0, verticalPadding);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, marginInPX, 0, marginInPX);

        TextView label = new TextView(this);
        label.setTypeface(ViewUtils.getDefaultTypeFace(this));
        TextViewCompat.setTextAppearance(label, R.style.info_first_dialogue_labels);
        label.setText(StringUtil.getString(R.string.zc_insufficient_balance_auto_recharge));
        label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        container.addView(label, params);

        TextView labelBal = new TextView(this);
        labelBal.setTypeface(ViewUtils.getDefaultHeavyTypeFace(this));
        labelBal.setTextColor(IFToolBox.getColor(this, R.color.info_first_text_color));
        labelBal.setText(StringUtil.getString(R.string.zco_reup_confirm, ViewUtils.getDollarsFromCents(amountToBeUpped), ViewUtils.getDollarsFromCents(amountToBeUpped)));
        labelBal.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        container.addView(labelBal, params);

        // A zero or negative threshold leaves the minimum-balance line out.
        if (minimumBalanceInCents > 0) {
            TextView minAmt = new TextView(this);
            minAmt.setTypeface(ViewUtils.getDefaultTypeFace(this));
            TextViewCompat.setTextAppearance(minAmt, R.style.info_first_dialogue_labels);
            minAmt.setText(StringUtil.getString(R.string.info_first_zc_min_req, ViewUtils.getDollarsFromCents(minimumBalanceInCents)));
            minAmt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            container.addView(minAmt, params);
        }

        // adding a button to confirm the payment
        Button chargeButton = buildButton(this, BUTTON_THEMED);
        chargeButton.setText(IFToolBox.getString(this, R.string.info_first_confirm).toUpperCase());
        // Confirm hands over to confirmPayment and then dismisses the dialog.
        chargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmPayment();
                dialogue.dismiss();
            }
        });

        container.addView(chargeButton, params);
        view.addView(container, params);

        dialogue.newDialogue(StringUtil.getString(R.string.zc_insufficient_balance), view, 0);
    }

    private void confirmPayment() {

        // When use-now is on and at least one ticket can start right away, a yes/no dialog asks
        // first, and "no" passes no handler; otherwise the purchase starts at once.
        Boolean usingTicketsNow = Cart.getUsingTicketsNow();

        if (usingTicketsNow != null && usingTicketsNow && canUseBilledTicket > 0) {
            IFToolBox.showConfirmDialog(this, dialogue, StringUtil.getString(R.string.purchase_ticket_confirm_alert_title), StringUtil.getString(R.string.purchase_ticket_confirm_alert_message),
                    StringUtil.getString(R.string.yes).toUpperCase(), StringUtil.getString(R.string.no).toUpperCase(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogue.dismiss();
                            confirmPurchaseAndActivation();
                        }
                    }, null);
        } else {
            confirmPurchaseAndActivation();
        }
    }

    private void confirmPurchaseAndActivation() {
        // Slides the confirmation box away over 200 ms and starts the purchase without waiting for
        // the animation to end.
        dismissPurchaseConfirmation(200);
        // make the payment
        makePayment();
    }

    /**
     * Sends the purchase request for the tickets in the cart on a background thread
     */
    private void makePayment() {
        // The location request and loader start on the UI thread before the worker thread begins.
        getLastKnownLocation();
        showLoader(StringUtil.getString(R.string.please_wait));
        new Thread(new Runnable() {
            @Override
            public void run() {

                // When Cart says no purchase should be tried, the flow goes straight to success
                // with no transaction id and zero tickets.
                if (!Cart.shouldTryPurchase()) {
                    onPaymentSuccess(null, 0);
                    return;
                }

                JSONArray paymentInfo = null;
                try {
                    // A missing billing type makes createPaymentJSON throw, which ends the attempt
                    // with showError before any request is sent.
                    paymentInfo = createPaymentJSON();
                } catch (Exception e) {
                    PLog.e(TAG, "Something went wrong while building payment json! Some Keys ?");
                    showError(1);
                    return;
                }

                JSONObject request = new JSONObject();
                try {
                    // Firebase analytics
                    Bundle param = new Bundle();
                    // totalPrice is the cent total as a whole number, e.g. 450 gives "450", with a
                    // null total counted as 0; the per-item prices in onPaymentSuccess are scaled
                    // to two decimals instead.
                    param.putString("totalPrice", BigDecimal.valueOf((IFToolBox.opt(totalInCents, 0))).toString());
                    param.putString("currency", "USD");
                    param.putInt("itemCount", billedTicketsAdapter.getTotalCount());


                    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(TransitApplication.getCustomAppContext());
                    analytics.logEvent("start_checkout_event", param);

                    request.put("parkerId", ApplicationSettings.getParkerId(IFTransitCartActivity.this));
                    request.put("appType", "app");
                    request.put("phonedetailjson", ViewUtils.getPhoneDetails());
                    request.put("tickets", ticketsInCart);

                    Boolean usingTicketsNow = Cart.getUsingTicketsNow();
                    // "delaySession" is "0" only when use-now is explicitly true; null or false
                    // sends "1".
                    request.put("delaySession", usingTicketsNow != null && usingTicketsNow ? "0" : "1");
                    request.put("multiTicket", "0");
                    request.put("paymentoptions", paymentInfo);
                    if (routeJson != null && !routeJson.equals("")) {
                        request.put("routejson", routeJson);
                    }
                    // The code is sent only when the server applied it, and it is read from Cart
                    // rather than from the field.
                    if (validationApplied != null && validationApplied) {
                        request.put("validationcode", Cart.getValidationCode());
                    }
                } catch (Exception e) {
                    PLog.e(TAG, "Error with JSONs while creating payment request parameters");
                }
                String requestJson = request.toString();
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("jsonParams", requestJson);
                PLog.i(TAG, "Requested with parameters :: " + requestJson);

                // The reply is parsed on this same worker thread; parsePaymentResponse moves to
                // the UI thread through onPaymentSuccess and onPaymentFailure.
                APIResponse response = API.callApiFunction("startriding", params, ApplicationSettings.getSessionKey(IFTransitCartActivity.this));
                parsePaymentResponse(response);
            }
        }).start();
    }

    /**
     * Status 200 is success: the first "data.entry" value becomes the transaction id, or "N.A."
     * when there is none, the parker is marked as having ridden, and onPaymentSuccess runs. Other
     * statuses map known error codes to specific alerts, and any other code shows the server's
     * reason or a generic message. Any exception while reading the reply, such as a missing key or
     * wrong type, shows the generic technical alert.
     */
    private void parsePaymentResponse(final APIResponse response) {
        JSONObject responseJSON = response.response;

        try {
            // equals(200) compares with an Integer, so only a numeric status of 200 counts as
            // success; a status sent as the text "200" does not.
            if (responseJSON.get("status").equals(200)) {
                // payment went fine!
                String id = "N.A.";
                // parse data
                JSONObject data = responseJSON.optJSONObject("data");
                if (data != null) {
                    JSONArray entry = data.optJSONArray("entry");
                    if (entry != null) {
                        id = entry.getString(0);
                    }
                }
                ApplicationSettings.successfullyRided(this);
                // Cart's count is read here, before cartCleanUp clears Cart on the UI thread.
                onPaymentSuccess(id, Cart.getCartCount());

            } else {
                // failure mode
                int errorCode = (Integer) responseJSON.get("errorcode");
                String serverMessage = (String) responseJSON.get("reason");
                PLog.i(TAG, "error code received: " + errorCode);

                // Codes 507 and 105 attach a handler that opens the wallet detail screen and
                // closes the alert; the other codes pass no handler.
                switch (errorCode) {

                    case 101:
                        onPaymentFailure(StringUtil.getString(R.string.csa_no_card_error_title),
                                StringUtil.getString(R.string.csa_sp_card_error), null);
                        break;

                    case 100:
                    case 104:
                    case 851:
                        onPaymentFailure(StringUtil.getString(R.string.csa_sp_auth_error_title),
                                StringUtil.getString(R.string.csa_sp_auth_error), null);
                        break;
                    case 507:
                        onPaymentFailure(StringUtil.getString(R.string.zc_insufficient_balance),
                                StringUtil.getString(R.string.zc_insufficient_balance_no_recharge),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showZCDetailActivity();
                                        dialogue.dismiss();
                                    }
                                });
                        break;
                    case 105:
                        onPaymentFailure(StringUtil.getString(R.string.sp_zonecash_payment_error_title),
                                StringUtil.getString(R.string.sp_zonecash_payment_error_message),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showZCDetailActivity();
                                        dialogue.dismiss();
                                    }
                                });
                        break;
                    default:
                        // A null or empty reason falls back to the generic technical message.
                        boolean serverMessageOK = serverMessage != null && !serverMessage.equals("");
                        if (!serverMessageOK) {
                            serverMessage = StringUtil.getString(R.string.technical_difficulties);
                        }
                        onPaymentFailure(StringUtil.getString(R.string.technical_difficulties_title),
                                serverMessage, null);

                        break;
                }
            }
        } catch (Exception e) {
            onPaymentFailure(StringUtil.getString(R.string.technical_difficulties_title),
                    StringUtil.getString(R.string.technical_difficulties), null);
        }
    }

    /**
     * Creates the payment options json for the purchase request
     *
     * @return paymentOptions JSONArray
     * @throws JSONException
     * @throws NullPointerException when no billing type has been set up
     */
    private JSONArray createPaymentJSON() throws JSONException, NullPointerException {
        // Builds a one-element array. Free rides and applied codes that leave nothing to pay force
        // type "3" whatever Cart holds; otherwise Cart's billing type is used, and a null one
        // throws. Type "1" adds "cardid" and "2" adds "zonecashid", while "3", "5" and unknown
        // types carry only "billingtypeid"; e.g. a card gives
        // [{"billingtypeid":"1","cardid":<id>}].
        JSONArray paymentInfo = new JSONArray();
        String billingTypeId;
        if (isFreeRide || (validationApplied != null && validationApplied && remainingInCents == 0)) {
            // nothing to charge for a free ride
            billingTypeId = "3";
        } else {
            billingTypeId = Cart.getBillingType();
        }

        if (billingTypeId == null) {
            PLog.e(TAG, "Billing type id came null! Make sure it has been set up");
            throw new NullPointerException("Billing type id came null");
        }
        JSONObject paymentType = new JSONObject();
        paymentType.put("billingtypeid", billingTypeId);

        switch (billingTypeId) {
            case "3": break;
            case "1": {
                String cardId = Cart.getSelectedCardId();
                paymentType.put("cardid", cardId);
                break;
            }
            case "2": {
                paymentType.put("zonecashid", Cart.getSelectedZonecashId());
                break;
            }
            case "5": break;
            default:
                PLog.e(TAG, "Wat d .. You do not hardcode billingTypeId -_- | Use Constants");
                break;
        }

        paymentInfo.put(paymentType);
        PLog.i(TAG, "payment options = " + paymentInfo.toString());
        return paymentInfo;
    }

    /**
     * Called if the payment attempt has been successful
     *
     * @param transactionId The transaction id
     */
    public void onPaymentSuccess(String transactionId, int numberOfTickets) {
        // Set first, so swipes and the pay-now handler stop acting on this cart from here on.
        paymentDone = true;

        // ..analytics: one purchase event per billed ticket
        for (Ticket billedTicket : billedTickets) {
            // Item price is rate plus convenience fee in cents, read as two-decimal units, with
            // null parts counted as 0; e.g. 250 + 25 = 275 gives "2.75". One event is logged per
            // unit of the row's quantity, so a row of 3 logs 3 events.
            int ticketTotalPrice = IFToolBox.opt(billedTicket.getRateInCents(), 0) + IFToolBox.opt(billedTicket.getConvenienceFeeInCents(), 0);

            for (int j = 0; j < billedTicketsAdapter.getQuantityFor(billedTicket.getId()); j++) {
                Bundle params = new Bundle();
                params.putBoolean("success", true);
                params.putString("itemPrice", BigDecimal.valueOf(ticketTotalPrice, 2).toString());
                params.putString("currency", "USD");
                params.putString("itemId", billedTicket.getId());
                params.putString("itemName", billedTicket.getFareName());
                params.putString("itemType", billedTicket.getName());

                FirebaseAnalytics.getInstance(this).logEvent("purchase_event", params);
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelLoader();

                // Both branches clear the cart first. When use-now is on and tickets can start,
                // the session screen opens; otherwise the ticket manager opens with the
                // transaction id and count. Either one finishes this activity.
                Boolean usingTicketsNow = Cart.getUsingTicketsNow();
                if (usingTicketsNow != null && usingTicketsNow && canUseBilledTicket > 0) {
                    // launch a session activity
                    cartCleanUp();
                    openSessionActivity(null);
                } else {
                    cartCleanUp();
                    // open TicketManager
                    openTicketManager(transactionId, numberOfTickets);
                }

            }
        });
    }

    /**
     * Posted to the UI thread because it is called from the worker thread; it stops the loader and
     * shows the alert, and the callback, when given, runs on OK.
     */
    public void onPaymentFailure(final String errorTitle, final String errorMessage, final View.OnClickListener callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelLoader();

                // Shows an alertDialogue with failure message
                IFToolBox.showAlertDialog(IFTransitCartActivity.this,
                        dialogue,
                        errorTitle,
                        errorMessage,
                        IFToolBox.getString(IFTransitCartActivity.this,
                                R.string.ok), callback);
            }
        });
    }

    /**
     * Clears Cart and the parker's session info, then updates the cart badge to match.
     */
    public void cartCleanUp() {
        Cart.invalidate();
        Parker.invalidateSessionInfo();
        refreshCartCount();
    }

    // ///////////////////////////////////////////////////////////////
    // Validation Code
    // ///////////////////////////////////////////////////////////////

    private void getValidationCode() {

        try {
            // Codes apply only to a single ticket: more than one cart entry, or one entry with a
            // "number" above 1, shows an error toast instead of the dialog. If this check itself
            // fails, the error is only logged and the dialog still opens.
            if (ticketsInCart != null && (ticketsInCart.length() > 1 || ticketsInCart.getJSONObject(0).optInt("number", 0) > 1)) {
                // attempt to retrieve coupon code when multiple tickets or multiple session are being purchased.

                PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(), IFToolBox.getString(this, R.string.info_first_cart_validation_criteria), PToaster.ToastType.ERROR);

                return;
            }
        } catch (Exception e) {
            PLog.e(TAG, "getValidationCode :: Error while checking for number of tickets, \n" + e.getMessage());
        }

        // Create a Label and input
        String title = StringUtil.getString(R.string.info_first_session_discount);

        RelativeLayout view = new RelativeLayout(this);
        int marginInPX = IFToolBox.getPX(this, 8);
        int verticalPadding = IFToolBox.getPX(this, 10);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(0, verticalPadding, 0, verticalPadding);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, marginInPX, 0, marginInPX);
        TextView label = new TextView(this);
        label.setTypeface(ViewUtils.getDefaultTypeFace(this));
        TextViewCompat.setTextAppearance(label, R.style.info_first_dialogue_labels);
        label.setText(StringUtil.getString(R.string.vw_validation_label));
        container.addView(label, params);

        final EditText code = buildEditText(this);
        String validationCode = Cart.getValidationCode();
        // Pre-filled with any code already stored in Cart, trimmed.
        code.setText(validationCode != null ? validationCode.trim() : "");
        code.setHint(StringUtil.getString(R.string.vw_validation_hint_text));
        code.setGravity(Gravity.CENTER_VERTICAL);
        code.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // Drops any inserted text that contains a character other than a letter or digit, so
        // pasting "AB-12" inserts nothing rather than "AB12"; the length filter caps the code at
        // 20 characters.
        code.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isLetterOrDigit(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        }, new InputFilter.LengthFilter(20)});
        container.addView(code, params);

        // adding a button to validate the entered code
        Button validate = buildButton(this, BUTTON_THEMED, R.drawable.info_first_dollar, StringUtil.getString(R.string.vw_validate), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The check below only rejects an empty entry, since the input filters already
                // limit the characters and length.
                String enteredCode = code.getText().toString();
                ViewUtils.hideSoftKeyboard(IFTransitCartActivity.this);
                // sanity checking
                if (isCouponSemanticValid(enteredCode)) {
                    validate(enteredCode);
                } else {
                    // The error alert's OK handler calls onBackPressed.
                    IFToolBox.showAlertDialog(IFTransitCartActivity.this, dialogue, true, IFToolBox.getString(IFTransitCartActivity.this, R.string.vw_error_title), IFToolBox.getString(IFTransitCartActivity.this, R.string.vw_input_error_message), StringUtil.getString(R.string.ok).toUpperCase(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IFTransitCartActivity.this.onBackPressed();
                        }
                    });
                }
            }
        });

        container.addView(validate, params);
        view.addView(container, params);

        dialogue.newDialogue(title, view, 0);

    }

    /**
     * Clears the code in Cart and the cached fare, so calculateRates goes back to the server with
     * no code.
     */
    private void removeValidationCode() {
        PLog.e(TAG, "Removed validation.");
        Cart.setValidationCode(null);
        Cart.invalidateFareCalculation(false);
        calculateRates(null);
    }

    private boolean isCouponSemanticValid(String code) {
        // Only non-null, non-empty text passes.
        return code != null && code.length() != 0;
    }

    /**
     * Hides the entry dialog, drops the cached fare and asks for a new one with the code; the
     * server's reply decides whether the code is applied.
     */
    private void validate(String code) {
        PLog.e(TAG, "Validate :: " + code);
        dialogue.hide();
        // get another fare calculation
        Cart.invalidateFareCalculation(false);
        calculateRates(code);
    }

    // ///////////////////////////////////////////////////////////////
    // Cart ticket management
    // ///////////////////////////////////////////////////////////////
    public void removeTicketFromCart(View removeTicketIcon) {

        // The icon's tag holds the row position as text; a missing or non-numeric tag is logged
        // and nothing is removed.
        if (removeTicketIcon.getTag() != null) {
            try {
                removeTickets(Integer.parseInt(removeTicketIcon.getTag().toString()));
            } catch (Exception e) {
                PLog.e(TAG, "Error while removing ticket on icon press " + e.getMessage());
            }
        } else {
            PLog.e(TAG, "No tag! Did someone removed the tag that was being set during view inflation");
        }
    }

    /**
     * Removes the whole row at a position, whatever its quantity. It updates the adapter, rewrites
     * Cart without that id, clears the cached fare, fixes the count, closes an open confirmation
     * box, logs an analytics event and recalculates with the current code. An invalid position or
     * cart JSON throws, which both callers catch and log.
     */
    public void removeTickets(int atIndex) throws Exception {

        // update adapter
        Ticket ticket = billedTicketsAdapter.getItem(atIndex);
        String id = ticket.getId();

        billedTicketsAdapter.remove(ticket);
        billedTicketsAdapter.notifyDataSetChanged();

        JSONArray existingTickets = new JSONArray();
        int newSize = 0, removedQuantity = 0, index;
        // newSize adds every entry's number and removedQuantity keeps the matched one, so the new
        // count is the difference; e.g. entries of 2 and 3 with the 3 removed give 5 - 3 = 2. Ids
        // match ignoring case; if several entries match, all are dropped and only the last one's
        // number is subtracted.
        for (index = 0; index < ticketsInCart.length(); index++) {
            JSONObject obj = ticketsInCart.getJSONObject(index);
            newSize += obj.optInt("number");
            if (id.equalsIgnoreCase(obj.optString("id"))) {
                removedQuantity = obj.optInt("number");
            } else {
                existingTickets.put(obj);
            }
        }

        // invalidate the cached fare and store the remaining tickets
        Cart.invalidateFareCalculation(false);
        // An emptied cart stores null, which sends the calculateRates call below down the
        // empty-cart path.
        Cart.setCartContents(existingTickets.length() > 0 ? existingTickets.toString() : null);
        Cart.setCartCount(newSize - removedQuantity);

        if (purchaseConfirmationBox.getVisibility() == View.VISIBLE) {
            dismissPurchaseConfirmation(200);
        }

        Bundle params = new Bundle();
        params.putLong(FirebaseAnalytics.Param.QUANTITY, removedQuantity);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, ticket.getName());
        params.putString(FirebaseAnalytics.Param.ITEM_ID, ticket.getId());
        params.putString(FirebaseAnalytics.Param.CURRENCY, StringUtil.getString(R.string.currency));
        if (ticket.getPrice() != null) {
            try {
                // A price that does not parse as a number is left out of the event.
                params.putDouble(FirebaseAnalytics.Param.PRICE, Double.parseDouble(ticket.getPrice()));
            } catch (Exception ignored) {
            }
        }
        sendEvent("remove_from_cart", params);

        refreshCartCount();
        calculateRates(Cart.getValidationCode());
    }

    // //////////////////////////////////////////////////////////////////////////////
    // Payment business
    // //////////////////////////////////////////////////////////////////////////////
    public void initiatePaymentFragment() {
        // Opens the method picker in payment-flow mode; its choice comes back through
        // onActivityResult under PAYMENT_REQUEST.
        Intent paymentMode = new Intent(this, IFTransitPaymentMethodActivity.class);
        paymentMode.putExtra("paymentFlow", true);
        startActivityForResult(paymentMode, PAYMENT_REQUEST);
    }

    // //////////////////////////////////////////////////////////////////////////////
    // Launching Activities
    // //////////////////////////////////////////////////////////////////////////////
    private void openSessionActivity(String ticketId) {

        // Logs how many tickets start now, opens the session screen and finishes this one, so Back
        // does not return to the paid cart.
        Bundle params = new Bundle();
        params.putLong(FirebaseAnalytics.Param.QUANTITY, canUseBilledTicket);
        sendEvent(StringUtil.getString(R.string.fa_event_type_immediate_session), params);


        Intent sessionActivity = new Intent(this, IFTransitSessionActivity.class);
        if (ticketId != null) {
            sessionActivity.putExtra("id", ticketId);
        }

        startActivity(sessionActivity);
        finish();
    }

    private void showZCDetailActivity() {
        // Without a selected wallet nothing opens, so the wallet alerts' handlers do nothing after
        // a card or unknown wallet was chosen.
        if (selectedZC == null) {
            return;
        }
        Intent detailView = new Intent(this, IFZoneCashDetailActivity.class);
        // The wallet is passed as its toString text.
        detailView.putExtra("zonecash", selectedZC.toString());
        startActivity(detailView);
    }

    private void openTicketManager(String transId, int numOfTicketsBilled) {

        // transId is "N.A." when the reply had no entry, or null when no purchase was tried; the
        // activity finishes so Back skips the paid cart.
        Intent sessionActivity = new Intent(this, IFTransitTicketManagerActivity.class);
        sessionActivity.putExtra("id", transId);
        sessionActivity.putExtra("numberoftickets", numOfTicketsBilled);
        startActivity(sessionActivity);
        finish();
    }

    // //////////////////////////////////////////////////////////////////////////////
    // Activity flow control
    // //////////////////////////////////////////////////////////////////////////////

    @Override
    public void navigateBack() {
        safeFinish();
    }

    public void disable_payment_options() {
        // Greys the method text and removes the click listener, so the picker cannot be opened.
        paymentModeText.setTextColor(IFToolBox.getColor(this,
                R.color.info_first_text_color_light));
        paymentModeWrap.setOnClickListener(null);
    }

    public void enable_payments_options() {
        // Restores the normal text colour and makes the row open the payment picker.
        paymentModeText.setTextColor(IFToolBox.getColor(this,
                R.color.info_first_text_color));
        paymentModeWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initiatePaymentFragment();
            }
        });
    }

    public void hide_button_payNow() {
        payNowButton.setVisibility(View.GONE);
    }

    public void show_button_payNow() {
        payNowButton.setVisibility(View.VISIBLE);
    }

    // Extends IFActivity.Navigation@onBackIconClicked and other button click
    // events.
    @Override
    public void onBackIconClicked() {
        navigateBack();
    }

    @Override
    public void onButtonClicked() {
        // After a completed payment this does nothing; before it, pay-now slides up the
        // confirmation box instead of paying at once.
        if (!paymentDone) {
            displayPurchaseConfirmation();
            PLog.i(TAG, "PAY NOW clicked. Confirming again.");
            sendTrackerEvent(R.string.ga_category_cart, R.string.ga_action_cart_btn_pay_now);
        }
    }


    public void cancelPurchase(View existingView) {
        // Closes the box over 200 ms, which also shows pay-now again.
        dismissPurchaseConfirmation(200);
        sendTrackerEvent(R.string.ga_category_cart, R.string.ga_action_cart_btn_pay_cancel);
    }

    private void displayPurchaseConfirmation() {
        // Frees the list from its anchor above the payment area and shrinks it by the box height,
        // e.g. a 1200 px list with a 300 px box becomes 900 px. The payment area then slides up by
        // that height while the box rises from below, both over 200 ms; the box turns visible when
        // its animation starts and gets accessibility focus when it ends. Measured heights are
        // used, so both views must already be laid out.
        hide_button_payNow();

        RelativeLayout.LayoutParams ticketListParams = (RelativeLayout.LayoutParams) ticketList.getLayoutParams();
        // A rule anchor of 0 clears the ABOVE anchor that dismissPurchaseConfirmation sets.
        ticketListParams.addRule(RelativeLayout.ABOVE, 0);
        ticketListParams.height = ticketList.getMeasuredHeight() - purchaseConfirmationBox.getMeasuredHeight();
        ticketList.setLayoutParams(ticketListParams);
        ticketList.invalidate();

        ObjectAnimator containerAnimator = ObjectAnimator.ofFloat(paymentDetailsContainer,
                "translationY", 0f, -purchaseConfirmationBox.getMeasuredHeight());
        ObjectAnimator purchaseBoxAnimator = ObjectAnimator.ofFloat(purchaseConfirmationBox,
                "translationY", purchaseConfirmationBox.getMeasuredHeight(), 0f);

        containerAnimator.setDuration(200L);
        purchaseBoxAnimator.setDuration(200L);
        purchaseBoxAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                purchaseConfirmationBox.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                purchaseConfirmationBox.performAccessibilityAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS, new Bundle());
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        containerAnimator.start();
        purchaseBoxAnimator.start();
    }

    private void dismissPurchaseConfirmation(int duration) {
        // Reverses displayPurchaseConfirmation over the given duration: pay-now shows, the payment
        // area slides down and the box slides out. When the box animation ends, the box turns
        // invisible and the list is anchored above the payment area again with its height grown by
        // the box height. Duration 0 gives an immediate reset.
        show_button_payNow();

        ObjectAnimator containerAnimator = ObjectAnimator.ofFloat(paymentDetailsContainer,
                "translationY", -purchaseConfirmationBox.getMeasuredHeight(), 0f);
        ObjectAnimator purchaseBoxAnimator = ObjectAnimator.ofFloat(purchaseConfirmationBox,
                "translationY", 0f, purchaseConfirmationBox.getMeasuredHeight());
        containerAnimator.setDuration(duration);
        purchaseBoxAnimator.setDuration(duration);

        purchaseBoxAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                purchaseConfirmationBox.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams ticketListParams = (RelativeLayout.LayoutParams) ticketList.getLayoutParams();
                ticketListParams.addRule(RelativeLayout.ABOVE, R.id.info_first_cart_container);
                ticketListParams.height = ticketList.getMeasuredHeight() + purchaseConfirmationBox.getMeasuredHeight();
                ticketList.setLayoutParams(ticketListParams);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        containerAnimator.start();
        purchaseBoxAnimator.start();

    }

    public void showReason(View issueView) {
        // Shows the view's tag text as a warning toast; an untagged view shows nothing, and a tag
        // that is not a String makes the cast throw.
        String message = (String) issueView.getTag();
        if (message != null) {
            PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(), message, PToaster.ToastType.WARNING);
        }
    }


}

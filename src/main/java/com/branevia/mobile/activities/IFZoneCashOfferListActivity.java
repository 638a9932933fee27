/*
 * Shows the Zone Cash offers the parker can buy, lets them pick one and a funding card, confirms
 * the choice and buys it. onCreate reads the blocked offer ids from the intent, then fetchOfferes
 * loads offers on a worker thread. parseResponse keeps only offers with a positive value and, on
 * the UI thread, shows either the list or the empty view. Tapping an offer stores it in
 * pickedOffer and opens the card list with request code 114. The card returned goes to
 * confirmSelection, whose confirm button calls buyOffer, and a successful purchase returns
 * zoneCashId, offer id and billing type to the caller through endTransaction.
 */
package com.branevia.mobile.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.google.gson.Gson;
import com.branevia.mobile.R;
import com.branevia.mobile.adapters.IFZoneCashOfferListAdapter;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.ParkerStatus;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Cart;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.Parker;
import com.branevia.mobile.utils.PaymentCard;
import com.branevia.mobile.utils.ZoneCashOffer;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to display Zone Cash offer list
 */

public class IFZoneCashOfferListActivity extends IFActivity implements IFActivity.Navigation {

    /**
     * Intent extra key for a string list of offer ids that cannot be bought; tapping such an offer
     * shows a warning toast instead of moving on to card selection.
     */
    public static final String UNBUYABLE_OFFERS = "UNBUYABLE_OFFERS";
    public static final String TAG = "IFZoneCashOfferListActivity";
    private Context context;
    /**
     * Stays null when the extra is absent; the adapter receives it as given, and the click handler
     * checks it for null before use.
     */
    private ArrayList<String> unBuyableOffers;
    private IFDialogue dialogue;
    /**
     * Filled on the worker thread in parseResponse, then read by position in the click handler;
     * the adapter is built from this same list, so list position i and parkerOffers index i refer
     * to the same offer.
     */
    private ArrayList<ZoneCashOffer> parkerOffers = new ArrayList<>();
    private IFZoneCashOfferListAdapter offerListAdapter;
    private ListView offerList;
    private TextView noOffer;
    /**
     * Set when an offer is tapped, and read later by confirmSelection, buyOffer and
     * parseBuyResponse after the card list returns, so it must still hold the tapped offer at that
     * point.
     */
    private ZoneCashOffer pickedOffer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if_zone_cash_offer_list);
        initUI(STYLE_TITLEBAR_ONLY, IFToolBox.getString(this, R.string.zcp_offerbuy_title), null, false, this);
        setAppearance("slideAnimation");
        // Runs before initComponents so unBuyableOffers is already set when the fetch thread hands
        // it to the adapter.
        getIntentData();
        initComponents();
    }

    private void getIntentData() {
        // Expects the launching intent to carry an extras bundle, because containsKey is called on
        // it directly.
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey(UNBUYABLE_OFFERS)) {
            unBuyableOffers = extras.getStringArrayList(UNBUYABLE_OFFERS);
        }
    }

    private void initComponents() {
        // Kept in a field so the worker threads can pass it to ApplicationSettings and to the
        // adapter.
        context = this;
        dialogue = getDefaultIFDialogue();
        offerList = findViewById(R.id.offer_list);
        noOffer = findViewById(R.id.noOffers);
        // Both views start hidden, and parseResponse later makes exactly one of them visible.
        offerList.setVisibility(View.GONE);
        noOffer.setVisibility(View.GONE);
        fetchOfferes();
    }

    /**
     * fetch offers
     */

    private void fetchOfferes() {
        showLoader(StringUtil.getString(R.string.zch_loading));
        // The network call runs off the main thread; parseResponse then runs on this same worker
        // thread and posts all view changes through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                APIResponse offerListResponse = API.getZoneCashOffers(ApplicationSettings.getOperatorId(context), ApplicationSettings.getSessionKey(context));
                parseResponse(offerListResponse);
            }
        }).start();
    }

    /**
     * @param offerListResponse response for API
     *                          parse the offers
     */

    private void parseResponse(APIResponse offerListResponse) {
        // A null response, for example when the request failed, goes straight to the empty view.
        JSONObject response = offerListResponse.response;
        if (response == null) {
            showNoOffersView();
        } else {
            try {
                int status = response.getInt("status");
                // Statuses 200 and 302 are both handled as success; any other status shows the
                // empty view.
                if (status != 200 && status != 302) {
                    showNoOffersView();
                } else {
                    JSONArray data = response.getJSONArray("data");
                    ZoneCashOffer[] offers = IFToolBox.newGson().fromJson(data.toString(), ZoneCashOffer[].class);
                    if (offers != null && offers.length > 0) {
                        for (ZoneCashOffer offer : offers) {
                            // Offers whose value in cents is zero or less are dropped; for
                            // example, values 500, 0 and 1000 leave two offers in the list.
                            if (offer.getValueIncents() > 0) {
                                parkerOffers.add(offer);
                            }
                        }
                    }
                    // The adapter is created even when no offers remain, but it is only attached
                    // when at least one offer is left.
                    offerListAdapter = new IFZoneCashOfferListAdapter(context, parkerOffers, unBuyableOffers);
                    if (parkerOffers != null && parkerOffers.size() > 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                offerList.setAdapter(offerListAdapter);
                                offerList.setVisibility(View.VISIBLE);
                                offerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                        // A blocked offer clears any earlier pick, so no card flow
                                        // starts for it.
                                        if (unBuyableOffers != null && unBuyableOffers.contains(parkerOffers.get(i).getId())) {
                                            PToaster.makeToast(IFZoneCashOfferListActivity.this, getRootView(), StringUtil.getString(R.string.zco_max_reached), PToaster.ToastType.WARNING);
                                            pickedOffer = null;
                                        } else {
                                            pickedOffer = parkerOffers.get(i);
                                            chooseFundingSource();
                                        }
                                    }
                                });
                                // The loader is dismissed only after the adapter and click
                                // listener are in place.
                                cancelLoader();
                            }
                        });

                    } else {
                        showNoOffersView();
                    }
                }
            } catch (JSONException e) {
                // A missing status or data key, or malformed JSON, also ends in the empty view.
                e.printStackTrace();
                showNoOffersView();
            }
        }
    }

    /**
     * show no offers view
     */

    private void showNoOffersView() {
        // Posted to the UI thread because the callers run on the worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                noOffer.setVisibility(View.VISIBLE);
                cancelLoader();
            }
        });
    }

    /**
     * to choose funding source
     */

    private void chooseFundingSource() {
        Intent newIntent = new Intent(this, IFCardListActivity.class);
        newIntent.putExtra("paymentFlow", true);
        newIntent.putExtra("zcFlow", true);
        newIntent.putExtra("activityTitle", IFToolBox.getString(this, R.string.zonecash_select_source_button_text));
        // onActivityResult matches request code 114 to read the chosen card.
        startActivityForResult(newIntent, 114);
    }

    /**
     * to open payment activity
     */

    private void openPaymentActivity() {
        Intent intent = new Intent(this, IFCardUpdateActivity.class);
        startActivityForResult(intent, 112);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful card choice moves on; cancelling leaves the offer list shown with
        // pickedOffer unchanged.
        if (resultCode == RESULT_OK && requestCode == 114) {
            // The card list is expected to return a PaymentCard parcelable under the key "card".
            PaymentCard card = data.getParcelableExtra("card");
            confirmSelection(card);
        }
    }

    /**
     * @param card card object
     *             to confirm payment
     */
    private void confirmSelection(PaymentCard card) {
        PLog.i("Picked card " + card.getCardTail());
        PLog.i("Picked offer " + pickedOffer.getName());

        // A final copy is needed so the confirm button's listener can capture the card.
        final PaymentCard picked = card;
        // Both cent amounts are turned into dollar strings for the summary line: the offer's buy
        // amount and its value.
        String buyForZC = ViewUtils.getDollarsFromCents(pickedOffer.getBuyAmountInCents());
        String zcValue = ViewUtils.getDollarsFromCents(pickedOffer.getValueIncents());

        String title = IFToolBox.getString(this, R.string.info_first_zc_cnf_title);

        // The dialog body is built in code as a vertical stack: message, offer name, card and
        // amount line, then the confirm button, each with 8dp top and bottom margins.
        RelativeLayout layout = new RelativeLayout(this);
        int margin = IFToolBox.getPX(this, 8);
        int buttonMargin = IFToolBox.getPX(this, 10);
        LinearLayout innerLayout = new LinearLayout(this);
        innerLayout.setOrientation(LinearLayout.VERTICAL);
        innerLayout.setPadding(0, buttonMargin, 0, buttonMargin);
        LinearLayout.LayoutParams innerLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        innerLayoutParam.setMargins(0, margin, 0, margin);

        TextView textView1 = new TextView(this);
        textView1.setTypeface(ViewUtils.getDefaultTypeFace(this));
        TextViewCompat.setTextAppearance(textView1, R.style.info_first_dialogue_labels);
        textView1.setText(IFToolBox.getString(this, R.string.info_first_zc_confirm_msg));
        textView1.setGravity(Gravity.CENTER);
        innerLayout.addView(textView1, innerLayoutParam);

        TextView textView2 = new TextView(this);
        textView2.setTypeface(ViewUtils.getDefaultHeavyTypeFace(this));
        textView2.setTextColor(IFToolBox.getColor(this, R.color.info_first_text_color));
        textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView2.setText(pickedOffer.getName());
        textView2.setGravity(Gravity.CENTER);
        innerLayout.addView(textView2, innerLayoutParam);

        TextView textView3 = new TextView(this);
        textView3.setTypeface(ViewUtils.getDefaultTypeFace(this));
        TextViewCompat.setTextAppearance(textView3, R.style.info_first_dialogue_labels);
        // The format arguments go in this order: card type, card tail, buy amount, then offer
        // value.
        textView3.setText(StringUtil.getString(R.string.info_first_zc_offer_meta,
                picked.getCardType(),
                picked.getCardTail(),
                buyForZC,
                zcValue));
        textView3.setGravity(Gravity.CENTER);
        innerLayout.addView(textView3, innerLayoutParam);

        Button confirmButton = IFActivity.buildButton(this, IFActivity.BUTTON_THEMED);
        confirmButton.setText(IFToolBox.getString(this, R.string.info_first_confirm).toUpperCase());
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before the purchase starts so the loader shown by buyOffer is
                // visible.
                dialogue.dismiss();
                buyOffer(picked);
            }
        });
        innerLayout.addView(confirmButton, innerLayoutParam);
        layout.addView(innerLayout, innerLayoutParam);
        dialogue.newDialogue(title, layout, 0);
    }

    /**
     * @param card
     * API of buying offer
     */
    private void buyOffer(final PaymentCard card) {
        showLoader(IFToolBox.getString(this, R.string.zch_loading));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The purchase uses the parker id, the picked offer's id, the session key and the
                // chosen card's id.
                APIResponse offerBuyResponse = API.acceptZoneCashOffer(ApplicationSettings.getParkerId(context),
                        pickedOffer.getId(), ApplicationSettings.getSessionKey(context), card.getId());
                parseBuyResponse(offerBuyResponse);
            }
        }).start();
    }

    /**
     * parse buy response
     * @param offerBuyResponse API response
     */
    private void parseBuyResponse(APIResponse offerBuyResponse) {
        // Runs on the worker thread started by buyOffer; a null response shows error 0.
        JSONObject response = offerBuyResponse.response;
        if (response == null) {
            cancelLoader();
            showError(0);
        } else {
            try {
                int status = response.getInt("status");
                if (status == 200) {
                    Gson gson = IFToolBox.newGson();
                    // Cached payment info is cleared on success before any payment methods
                    // returned in the response are stored.
                    Parker.invalidatePaymentInfo();
                    Cart.invalidatePaymentInfo();
                    JSONObject data = response.getJSONObject("data");
                    // If zoneCashId is missing, getString throws and the catch block shows error
                    // 0.
                    final String zoneCashId = data.getString("zoneCashId");
                    final String offerId = pickedOffer.getId();
                    if (data != null) {
                        JSONObject paymentMethodJson = data.optJSONObject("paymentmethods");
                        if (paymentMethodJson != null)
                            Parker.storePaymentsMethod(gson, gson.
                                    fromJson(paymentMethodJson.toString(), ParkerStatus.PaymentMethods.class));
                    }

                    // The loader is cancelled first, then the result is delivered and the activity
                    // finished on the UI thread.
                    cancelLoader();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            endTransaction(zoneCashId, offerId);
                        }
                    });

                } else {
                    cancelLoader();
                    // Error code 104 shows an authorization error dialog; every other code shows
                    // the generic technical difficulties dialog.
                    int errorCode = (Integer) response.get("errorcode");
                    switch (errorCode) {
                        case 104: {
                            PLog.i("Error code transaction error: " + errorCode);
                            IFToolBox.showAlertDialog(this, dialogue, IFToolBox.getString(context, R.string.csa_sp_auth_error_title),
                                    IFToolBox.getString(context, R.string.csa_sp_auth_error), IFToolBox.getString(context, R.string.ok),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialogue.dismiss();
                                        }
                                    });
                            break;
                        }
                        default: {
                            PLog.i("Error code default: " + errorCode);
                            IFToolBox.showAlertDialog(this, dialogue, IFToolBox.getString(context, R.string.technical_difficulties_title),
                                    IFToolBox.getString(context, R.string.technical_difficulties), IFToolBox.getString(context, R.string.ok),
                                    null);
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                cancelLoader();
                showError(0);
            }
        }
    }

    /**
     * Returns RESULT_OK with the new zoneCashId, the bought offer's id and a fixed billingtype_id
     * string, then closes the screen.
     */
    protected void endTransaction(String zoneCashId, String offerId) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("zoneCashId", zoneCashId);
        returnIntent.putExtra("offer_id", offerId);
        returnIntent.putExtra("billingtype_id", "2");
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onBackIconClicked() {
        navigateBack();
    }

    @Override
    public void onMenuIconClicked() {

    }

    @Override
    public void navigateBack() {
        // Backing out returns RESULT_CANCELED with no data, so the caller can tell it apart from a
        // purchase.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onButtonClicked() {

    }

    @Override
    public void onCartIconClicked() {

    }
}

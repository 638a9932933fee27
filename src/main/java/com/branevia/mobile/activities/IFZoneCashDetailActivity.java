/*
 * Shows one ZoneCash account passed in as JSON, loads its transaction history from the server, and
 * lets the user set the auto-recharge amount, switch the funding card or buy a one-time reup. Each
 * server call runs on a new background thread, and the history list, balance, card label and
 * spinner refresh are posted back with runOnUiThread. The account field is shared state: after
 * each successful update, the payment methods returned by the server are stored through Parker and
 * the account is reloaded by its id, so later steps read the fresh copy. The recharge spinner is
 * built only after history loads, and only for offers that are not cash wallets. Its option list
 * also supplies the amount the recharge button uses.
 */
package com.branevia.mobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.google.gson.Gson;
import com.branevia.mobile.R;
import com.branevia.mobile.adapters.IFZoneCashHistoryAdapter;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.ParkerStatus;
import com.branevia.mobile.models.ZoneCashHistory;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Parker;
import com.branevia.mobile.utils.PaymentCard;
import com.branevia.mobile.utils.ZoneCashAccount;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This activity lets the user do manual, one-time ZoneCash reups, as well as
 * control their automatic recharge settings, update their funding source, and
 * view their balance and the ZoneCash transaction history for the current list.
 */
public class IFZoneCashDetailActivity extends IFActivity implements IFActivity.Navigation {

    public static final String TAG = "IFZoneCashDetailActivity";

    /** Recharge amount presets shown in the spinner **/
    private ArrayList<RechargeOptions> rechargeOptions = new ArrayList<>();

    /** Components from the XML **/
    private Spinner rechargeSpinner;
    private Gson gson;
    private IFDialogue dialogue;
    private TextView name;
    private TextView balance;
    private TextView fundedBy;
    private TextView changeCard;
    private TextView rechargeNow;
    private View rechargeSection;
    private TextView noHistory;
    private TextView hint;
    private ListView zcHistory;

    /** Adapters **/
    private IFZoneCashHistoryAdapter zcAdapter;

    /** Data **/
    private ZoneCashAccount account;
    /**
     * Last history array parsed in fetchHistory. Each successful fetch replaces it and gets a new
     * adapter.
     */
    private ZoneCashHistory[] hostories;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initComponents, because that method looks up every view
        // with findViewById.
        setContentView(R.layout.activity_if_zone_cash_detail);
        // gson is created before getIntentData, which uses it to parse the account JSON.
        gson = IFToolBox.newGson();
        getIntentData();
        initUI(STYLE_BACK, StringUtil.getString( R.string.zonecash_detail_title),
                null, false, this);
        setAppearance("slideAnimation");
        initComponents();
    }

    /**
     * Get the intent data, the ZoneCashAccount object
     */
    private void getIntentData() {
        // Reads the account JSON from the "zonecash" extra. When it is missing, account stays null
        // and initComponents leaves the name, balance and funding labels unset.
        String objectJSON = getIntent().getExtras().getString("zonecash" , null);
        if(objectJSON != null) {
            account = gson.fromJson(objectJSON, ZoneCashAccount.class);
        }
    }

    /**
     * Initialize all the UI components
     */
    private void initComponents() {
        dialogue = getDefaultIFDialogue();
        name = findViewById(R.id.zc_offer_name);
        balance = findViewById(R.id.zc_balance);
        fundedBy = findViewById(R.id.zc_funded_by);
        changeCard = findViewById(R.id.zc_change_funding_source);
        rechargeNow = findViewById(R.id.zc_recharge_now);
        changeCard.setPaintFlags(changeCard.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);
        rechargeNow.setPaintFlags(rechargeNow.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        rechargeSection = findViewById(R.id.zc_recharge_options);
        rechargeSpinner = findViewById(R.id.rechargeSpinner);
        hint = findViewById(R.id.tipText);
        noHistory = findViewById(R.id.noHistory);
        zcHistory = findViewById(R.id.zc_history_list);

        // Both history views stay hidden until fetchHistory decides which one to show.
        noHistory.setVisibility(View.GONE);
        zcHistory.setVisibility(View.GONE);

        if(account != null) {
            name.setText(account.getOffer().getName());
            // The balance is stored in cents and formatted as dollars by ViewUtils.
            balance.setText(ViewUtils.getDollarsFromCents(account.getBalanceInCents()));            
        
            // Cash-wallet offers have no card or recharge controls. The account description is
            // shown in place of a funding card.
            if(account.getOffer().isCashWallet()) {
                onNoRecharge();
                fundedBy.setText(account.getDescription());
            } else {
                if(account.getOfferCard() != null) {
                    String cardName = account.getOfferCard().getCardName();
                    // A blank or null card name falls back to the card type and tail joined by a
                    // hyphen, such as type T and tail 1234 giving "T-1234". updateCard uses the
                    // same rule.
                    if(cardName == null || "".equals(cardName)) {
                    	cardName = account.getOfferCard().getCardType() + "-" + account.getOfferCard().getCardTail();
                    }
                    fundedBy.setText(StringUtil.getString(R.string.zonecash_fundedby_label) + " " + cardName);
                } else {
                    fundedBy.setText(StringUtil.getString( R.string.zonecash_nocard_label));
                }
            }
        }

        fetchHistory();
    }

    /**
     * Fetch the ZoneCash account transaction history
     */
    private void fetchHistory() {
        // The loader is shown here on the calling thread and cancelled from the worker thread once
        // the response arrives, before either outcome is handled.
        showLoader(StringUtil.getString( R.string.zch_loading));
        new Thread(new Runnable() {
            @Override
            public void run() {
                APIResponse response = API.getZoneCashHistory(account.getZonecashId(), ApplicationSettings.getSessionKey(
                        IFZoneCashDetailActivity.this));
                cancelLoader();
                if(response.response != null) {
                    // A missing status counts as 0, so only an explicit 200 is treated as success.
                    // Any other status, or a null response body, shows the "no history" text.
                    if(response.response.optInt("status", 0) == 200) {
                        JSONArray data = response.response.optJSONArray("data");
                        // Parsing runs on the worker thread. Only the adapter and visibility
                        // changes are posted to the UI thread.
                        hostories = gson.fromJson(data.toString(), ZoneCashHistory[].class);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                zcAdapter = new IFZoneCashHistoryAdapter(IFZoneCashDetailActivity.this, hostories);
                                zcHistory.setAdapter(zcAdapter);
                                noHistory.setVisibility(View.GONE);
                                zcHistory.setVisibility(View.VISIBLE);

                                // Recharge options are built only after a successful history load
                                // and only for non-cash-wallet offers. On a failed load the
                                // spinner is never filled, and rechargeSection keeps its layout
                                // visibility.
                                if(!account.getOffer().isCashWallet()) {
                                    setupRechargeOptions();
                                }
                            }
                        });
                        
                    } else {
                        noHistory();
                    }
                } else {
                    noHistory();
                }
            }
        }).start();
    }

    /**
     * Always posts to the UI thread, because fetchHistory calls this from its worker thread.
     */
    private void noHistory() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                zcHistory.setVisibility(View.GONE);
                noHistory.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hide the ZoneCash recharge components
     */
    private void onNoRecharge() {
        changeCard.setVisibility(View.GONE);
        rechargeNow.setVisibility(View.GONE);
        rechargeSection.setVisibility(View.GONE);
    }

    /**
     * Configure the possible ZoneCash recharge options
     */
    private void setupRechargeOptions() {
        // This local flag comes from the offer type id, not from the offer's isCashWallet method.
        // Any type id other than 1 takes the two-entry "Off"/refill branch.
        boolean isCashWallet = false;
        Integer initialPos = null;
        
        isCashWallet = ! (1 == account.getOffer().getOffertTypeId());
        // The hint wording depends on the same flag. Both versions show the offer's recharge
        // threshold in dollars.
        hint.setText(isCashWallet ? 
                        StringUtil.getString( R.string.zcp_offer_recharge_message) + " " 
                            + ViewUtils.getDollarsFromCents(account.getOffer().getRechargeThreshold()) :
                        StringUtil.getString( R.string.zcp_load_description, 
                                ViewUtils.getDollarsFromCents(account.getOffer().getRechargeThreshold())));
        // Cleared first because each successful history fetch, including the one after a reup,
        // calls this method again.
        rechargeOptions.clear();

        if(!isCashWallet) {
            if(!account.getOffer().isForcedAutoRecharge()) {
                // Forced auto-recharge offers get no "Off" entry, so the user can't turn
                // recharging off.
                rechargeOptions.add(new RechargeOptions(StringUtil.getString( R.string.off), 0));
            }
            // isSingleAmount is true when the minimum equals the maximum and the step is 0. The stepping
            // loop below could never advance in that case, so the list instead gets a single entry
            // holding the account's current refill amount.
            boolean isSingleAmount = (account.getOffer().getMinAmtInCents() == account.getOffer().getMaxAmtInCents() &&
                    account.getOffer().getIncrementAmtInCents() == 0);
            if( ! isSingleAmount) {
                // Steps from the minimum to the maximum, both included. For example, min 1000, max
                // 3000 and step 1000 give 1000, 2000 and 3000; with "Off" at index 0, an
                // auto-refill account set to 2000 gets initialPos 2.
                for (int i = account.getOffer().getMinAmtInCents();
                        i <= account.getOffer().getMaxAmtInCents();
                        i += account.getOffer().getIncrementAmtInCents()) {

                    // A zero minimum is skipped so that it doesn't duplicate the "Off" value of 0.
                    if (i != 0) {
                        rechargeOptions.add(new RechargeOptions(ViewUtils.getDollarsFromCents(i), i));
                        // initialPos is set only when auto refill is on and the refill amount
                        // matches a stepped value exactly. Otherwise it stays null and the spinner
                        // falls back to index 0.
                        if (account.isAutoRefill() && i == account.getRefillAmtInCents()) {
                            initialPos = rechargeOptions.size()-1;
                        }
                    }
                }
            } else {
                // Single-amount offers show only the account's current refill amount, with no
                // "Off" entry added here. The spinner then ends up disabled if the list holds just
                // this one entry.
                rechargeOptions.add(new RechargeOptions(ViewUtils.getDollarsFromCents(account.getRefillAmtInCents()), account.getRefillAmtInCents()));
            }
        } else {
            rechargeOptions.add(new RechargeOptions(StringUtil.getString( R.string.off), 0));
            rechargeOptions.add(new RechargeOptions(ViewUtils.getDollarsFromCents(account.getRefillAmtInCents()), account.getRefillAmtInCents()));
            // Index 1 is the refill entry and index 0 is "Off", so the preselected entry follows
            // the account's auto-refill flag.
            initialPos = account.isAutoRefill()? 1 : 0;
        }

        setupRechargeSpinner(initialPos);
    }

    /**
     * Setup the list components
     */
    private void setupRechargeSpinner(Integer pos) {
        // The adapter wraps rechargeOptions directly, so notifyDataSetChanged redraws from the
        // current list and the current account.
        rechargeSpinner.setAdapter(new ArrayAdapter<RechargeOptions>(this, R.layout.dropdown_row, rechargeOptions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
				// The closed spinner shows the account's refill amount instead of item 0 when auto
				// refill is on, position 0 is shown, and item 0's value differs from that amount.
				// For example, with "Off" at 0 and a refill of 1500 that matches no stepped value,
				// initialPos stays null, index 0 is selected, and the closed view reads the 1500
				// cents in dollars.
				if(account.isAutoRefill() && position == 0 && getItem(0).getValueInCents() != account.getRefillAmtInCents()) {
                    setInitial(view);
                } else {
                    setData(position, view);
                }

                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Drop-down rows reuse the plain row view and always show the option name, never
                // the refill override.
                View view = super.getView(position, convertView, parent);
                setData(position, view);
                return view;
            }

            private void setInitial(View view) {
                // The row layout may be a TextView itself or contain one with the id spinnerRow. A
                // null label leaves the row untouched.
                TextView label = view instanceof TextView ? (TextView) view : (TextView)view.findViewById(R.id.spinnerRow);
                if (label != null) {
                    label.setText(ViewUtils.getDollarsFromCents(account.getRefillAmtInCents()));
                }
            }

            private void setData(int position, View view) {
                RechargeOptions option = getItem(position);
                TextView label = view instanceof TextView ? (TextView) view : (TextView)view.findViewById(R.id.spinnerRow);
                if (label != null) {
                    label.setText(option.getName());
                }
            }
        });

        // A single option can't be changed, so the spinner is disabled and dimmed and no explicit
        // selection is made.
        if(rechargeOptions.size() == 1) {
            rechargeSpinner.setEnabled(false);
            rechargeSpinner.setAlpha(0.4f);
        } else {
            // A position outside the list is ignored and index 0 is used instead. Passing false to
            // setSelection changes the selection without animating it.
            if(pos != null && pos < rechargeOptions.size()) {
                rechargeSpinner.setSelection(pos, false);
            } else if(rechargeOptions.size() > 0) {
                rechargeSpinner.setSelection(0, false);
            }
        }

        // A Spinner reports its current selection to this listener after layout, not only on user
        // picks. A report of the position already shown is skipped, so only a new pick is sent.
        final int[] lastPosition = { rechargeSpinner.getSelectedItemPosition() };
        rechargeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == lastPosition[0]) {
                    return;
                }
                lastPosition[0] = position;
                RechargeOptions rechargeOption = (RechargeOptions)parent.getItemAtPosition(position);
                // The picked value goes to onAutoRechargeUpdate, so choosing "Off" sends 0 and
                // turns auto refill off.
                onAutoRechargeUpdate(rechargeOption.getValueInCents());
            }

            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });

        // The section becomes visible only here, once the spinner has an adapter and a listener.
        rechargeSection.setVisibility(View.VISIBLE);
    }

    /**
     * Update the ZoneCash account autorecharge value
     * @param value
     */
    private void onAutoRechargeUpdate(final int value) {
        // The request is skipped only when auto refill is already on with this exact amount. When
        // auto refill is off, any value is sent, including 0.
        if( ! account.isAutoRefill() || account.getRefillAmtInCents() != value){
            showLoader(StringUtil.getString( R.string.saving));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Value 0 sends flag "0" with no amount. Any other value sends flag "1" and
                    // the amount as a string, so 2500 becomes "1" and "2500".
                    APIResponse response = API.updateZoneCashSettings(account.getZonecashId(), value == 0 ? "0" : "1",
                            value == 0 ? null : Integer.toString(value), ApplicationSettings.getSessionKey(IFZoneCashDetailActivity.this));
                    cancelLoader();
                    if(response.response != null) {
                        if (response.response.optInt("status", 0) == 200) {
                            PToaster.makeToast(IFZoneCashDetailActivity.this, (ViewGroup)getWindow().getDecorView(),
                                                StringUtil.getString( R.string.zcl_update_success), PToaster.ToastType.SUCCESS);

                            JSONObject data = response.response.optJSONObject("data");
                            if(data != null) {
                                JSONObject json = data.optJSONObject("paymentmethods");
                                if(json != null) {
                                    ParkerStatus.PaymentMethods paymentMethods = gson.fromJson(json.toString(), ParkerStatus.PaymentMethods.class);
                                    Parker.storePaymentsMethod(gson, paymentMethods);
                                }
                            }

                            // The account is reloaded from the payment methods just stored, so
                            // later checks in this class use the server's new refill settings.
                            account = Parker.getZoneCashAccountByID(account.getZonecashId(), false);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((ArrayAdapter)rechargeSpinner.getAdapter()).notifyDataSetChanged();
                                }
                            });
                        } else {
                        	PToaster.makeToast(IFZoneCashDetailActivity.this, (ViewGroup)getWindow().getDecorView(),
                                    StringUtil.getString( R.string.zcl_update_failed), PToaster.ToastType.ERROR);
                        }
                    } else {
                    	PToaster.makeToast(IFZoneCashDetailActivity.this, (ViewGroup)getWindow().getDecorView(),
                                StringUtil.getString( R.string.zcl_update_failed), PToaster.ToastType.ERROR);
                    }
                }
            }).start();
        }
    }

    /**
     * Change the ZoneCash account funding source
     * @param card
     */
    private void updateCard(final PaymentCard card) {
        // Unlike the other requests, the loader here is cancelled inside each branch, after the
        // success toast on success and before the failure toast on failure.
        showLoader(StringUtil.getString( R.string.please_wait) + "...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                APIResponse response = API.changeZoneCashFundingSource(account.getZonecashId(), card.getId(), "1",
                        ApplicationSettings.getSessionKey(IFZoneCashDetailActivity.this));
                // Success needs a non-null body with status 200. Anything else shows the failure
                // toast and leaves the current card label unchanged.
                if(response.response != null && response.response.optInt("status", 0) == 200) {
                	PToaster.makeToast(IFZoneCashDetailActivity.this, getRootView(), 
                			StringUtil.getString( R.string.zcl_update_success), PToaster.ToastType.SUCCESS);
                    cancelLoader();
                    JSONObject data = response.response.optJSONObject("data");
                    if(data != null) {
                        JSONObject json = data.optJSONObject("paymentmethods");
                        if(json != null) {
                            ParkerStatus.PaymentMethods paymentMethods = gson.fromJson(json.toString(), ParkerStatus.PaymentMethods.class);
                            Parker.storePaymentsMethod(gson, paymentMethods);
                        }
                    }

                    // The label below is rebuilt from the reloaded account's card, not from the
                    // card the user picked.
                    account = Parker.getZoneCashAccountByID(account.getZonecashId(), false);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String cardName = account.getOfferCard().getCardName();
                            if(cardName == null || "".equals(cardName)) {
                            	cardName = account.getOfferCard().getCardType() + "-" + account.getOfferCard().getCardTail();
                            }
                            fundedBy.setText(StringUtil.getString( R.string.zonecash_fundedby_label) + " " + cardName);
                        }
                    });
                } else {
                    cancelLoader();
                	PToaster.makeToast(IFZoneCashDetailActivity.this, getRootView(), 
                			StringUtil.getString( R.string.zcl_update_failed), PToaster.ToastType.ERROR);
                }
            }
        }).start();
    }

    /**
     * Shows a confirmation dialog to the user to
     * confirm his ZoneCash reup request
     * @param valueInCents
     */
    private void confirmRecharge(final int valueInCents) {
        // Builds the dialog content in code: a RelativeLayout around a vertical LinearLayout
        // holding the message and the confirm button, all using one margin params object.
        RelativeLayout layout = new RelativeLayout(this);
        int spacing8 = IFToolBox.getPX(this, 8);
        int spacing10 = IFToolBox.getPX(this, 10);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, spacing10, 0, spacing10);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, spacing8, 0, spacing8);

        TextView label = new TextView(this);
        label.setTypeface(ViewUtils.getDefaultTypeFace(this));
        TextViewCompat.setTextAppearance(label, R.style.info_first_dialogue_labels);
        // The amount is passed twice as the format arguments for the confirmation string resource.
        label.setText(StringUtil.getString( R.string.zco_reup_confirm,
                                            ViewUtils.getDollarsFromCents(valueInCents), 
                                            ViewUtils.getDollarsFromCents(valueInCents))); 


        label.setGravity(Gravity.CENTER);
        root.addView(label, params);

        Button button = IFActivity.buildButton(this, IFActivity.BUTTON_THEMED);
        button.setText(IFToolBox.getString(this, R.string.info_first_confirm).toUpperCase());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request starts before the dialog closes. Cancelling the dialog instead sends
                // nothing.
                rechargeWallet(valueInCents);
                dialogue.dismiss();
            }
        });
        root.addView(button, params);
        layout.addView(root, params);
        dialogue.newDialogue(StringUtil.getString( R.string.zcp_reup_offer_title), layout, 0);
    }

    /**
     * Send the request to the server for ZoneCash reup
     * @param amountInCents
     */
    private void rechargeWallet(final int amountInCents) {
        showLoader(StringUtil.getString( R.string.activity_zone_cash_purchase_offer));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Arguments are the parker id, the offer id, a literal 0, the amount, the ZoneCash
                // id and the session key.
                APIResponse response = API.rechargeZoneCash(ApplicationSettings.getParkerId(IFZoneCashDetailActivity.this), account.getOffer().getId(), 0,
                        amountInCents, account.getZonecashId(), ApplicationSettings.getSessionKey(IFZoneCashDetailActivity.this));
                cancelLoader();
                if(response.response != null) {
                    // Here optInt has no explicit default, so a missing status reads as 0 and goes
                    // to the error dialog branch.
                    if(response.response.optInt("status") == 200) {
                        JSONObject data = response.response.optJSONObject("data");
                        if(data != null) {
                            // A duplicate purchase still counts as a 200 response. It shows a
                            // warning instead of the success toast, and the payment methods,
                            // history and balance are still refreshed.
                            boolean isDuplicate = data.optBoolean("duplicate", false);
                            if(isDuplicate) {
                            	PToaster.makeToast(IFZoneCashDetailActivity.this, getRootView(), 
                            								StringUtil.getString( R.string.zcp_purchase_error_message), 
                            								PToaster.ToastType.WARNING);
                            } else {
                            	PToaster.makeToast(IFZoneCashDetailActivity.this, getRootView(), 
                            							StringUtil.getString( R.string.zcl_recharge_success, 
                            									ViewUtils.getDollarsFromCents(amountInCents)), 
                            									PToaster.ToastType.SUCCESS);
                            }

                            JSONObject json = data.optJSONObject("paymentmethods");
                            if(json != null) {
                                ParkerStatus.PaymentMethods paymentMethods = gson.fromJson(json.toString(), ParkerStatus.PaymentMethods.class);
                                Parker.storePaymentsMethod(gson, paymentMethods);
                            }
                        }

                        // The account is reloaded before fetchHistory, so the history request and
                        // the balance label below use the reloaded account.
                        account = Parker.getZoneCashAccountByID(account.getZonecashId(), false);
                        // Refetching history also rebuilds the recharge options and spinner
                        // adapter for non-cash-wallet offers, and shows the loader again.
                        fetchHistory();

                        //Update the ZoneCash balance
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                balance.setText(ViewUtils.getDollarsFromCents(account.getBalanceInCents()));
                            }
                        });

                    } else {
                        IFToolBox.showAlertDialog(IFZoneCashDetailActivity.this, getDefaultIFDialogue(), StringUtil.getString( R.string.zco_error),
                                StringUtil.getString( R.string.csa_sp_auth_error), StringUtil.getString( R.string.ok), null);
                    }
                } else {
                    // A null response body, such as a failed connection, goes to the generic error
                    // display instead of the alert dialog.
                    showError(0);
                }
            }
        }).start();
    }

    /**
     * Callback when the user taps the change funding source button
     * @param view
     */
    public void onChangeFundingSource(View view) {
        // The card list is opened in payment and ZoneCash mode. Its result comes back to
        // onActivityResult under request code 114.
        Intent i = new Intent(IFZoneCashDetailActivity.this, IFCardListActivity.class);
        i.putExtra("paymentFlow", true);
        i.putExtra("zcFlow", true);
        i.putExtra("activityTitle", IFToolBox.getString(IFZoneCashDetailActivity.this, R.string.zonecash_select_source_button_text));
        startActivityForResult(i, 114);
    }

    /**
     * Callback when user taps the recharge now button
     * @param view
     */
    public void onRechargeWallet(View view) {
        // Without a funding card, the alert's OK button performs a click on the change-card view,
        // so that view's own click handler runs before the dialog closes.
        if(account.getOfferCard() == null) {
            IFToolBox.showAlertDialog(IFZoneCashDetailActivity.this, dialogue, StringUtil.getString( R.string.zonecash_nocard_label),
                    StringUtil.getString( R.string.info_first_zc_no_card), StringUtil.getString( R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            changeCard.callOnClick();
                            dialogue.dismiss();
                        }
                    });
            return;
        }
        // Reads the amount of the current spinner selection. A value of 0, from the "Off" entry or
        // from no selection, is rejected below.
        int position = rechargeSpinner.getSelectedItemPosition();
        int amountInCents = (position >= 0 && position < rechargeOptions.size())
                ? rechargeOptions.get(position).getValueInCents() : 0;

        // Only positive amounts open the confirmation, so the "Off" entry with value 0 shows a
        // warning instead.
        if(amountInCents > 0) {
            confirmRecharge(amountInCents);
        } else {
        	PToaster.makeToast(IFZoneCashDetailActivity.this, getRootView(), 
        				StringUtil.getString( R.string.zcb_no_amount_selected), 
        				PToaster.ToastType.WARNING);
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelled or failed results are ignored, and the superclass is always called afterwards.
		if(resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
				// Funding source picked in IFCardListActivity
				case 114:
					// The picked card arrives as the parcelable "card" extra.
					PaymentCard card = intent.getParcelableExtra("card");
					// The update request is skipped only when the account already has a card with
					// the same id. An account with no card always gets the update.
					if(!(account.getOfferCard() != null && account.getOfferCard().getId().equals(card.getId()))) {
						updateCard(card);
					}
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void navigateBack() {
		// Back navigation just closes this screen, with no result set.
		finish();
	}
	
	@Override
	public void onBackIconClicked() {
		navigateBack();
	}

	/**
	 * The menu, cart and button toolbar callbacks do nothing on this screen.
	 */
	@Override
	public void onMenuIconClicked() { }

	@Override
	public void onCartIconClicked() { }

	@Override
	public void onButtonClicked() { }

    /** Options to populate the auto refill / manual reup ZoneCash value presets **/
    private class RechargeOptions {
        /**
         * The name is the display text, either "Off" or a dollar amount, and valueInCents is what
         * the option sends, with 0 for "Off".
         */
        private String name;
        private int valueInCents;

        public RechargeOptions(String namne, int valueInCents) {
            this.name = namne;
            this.valueInCents = valueInCents;
        }

        public String getName() {
            return name;
        }

        public int getValueInCents() {
            return valueInCents;
        }

        /**
         * ArrayAdapter's default rows display items through toString, so this makes each row show
         * the option name.
         */
        @Override
        public String toString() {
            return getName();
        }
    }
}

/*
 * Lists the user's zone cash accounts and either shows one account's detail or returns a chosen
 * account to the caller. The "paymentFlow" extra picks the mode. Accounts are fetched through
 * Parker on a background thread on every resume while logged in. The new list and its per-offer
 * counts are swapped in on the UI thread. Before the offer list activity opens under request 116,
 * those counts mark offers that have reached their purchase limit. In payment flow, an id picked
 * there is passed back as this activity's own result.
 */
package com.branevia.mobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.adapters.IFZoneCashListAdapter;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.Parker;
import com.branevia.mobile.utils.ZoneCashAccount;
import com.branevia.mobile.utils.ZoneCashOffer;

import java.util.ArrayList;
import java.util.HashMap;

public class IFZoneCashAccountListActivity extends IFActivity implements IFActivity.Navigation {
	public static final String TAG = "IFZoneCashAccountListActivity";

	/**
	 * This flag chooses the title bar style and the last initUI argument, so it must be read
	 * before initUI.
	 */
	private boolean paymentFlow = false;
	
	private ListView zoneCashList;
	private ArrayList<ZoneCashAccount> existingAccounts = new ArrayList<ZoneCashAccount>();
	private IFZoneCashListAdapter zoneCashAdapter;

	// Number of existing accounts per offer id, used to find offers that reached their purchase limit
	private HashMap<String, Integer> offerCounts;
	private ArrayList<String> unbuyableOffers;
	
	private TextView noOffersTV, noBalancesLabel;
	private TextView noOffersHintTV;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_if_zone_cash_account_list);
		getIntentData();
		initUI(paymentFlow ? STYLE_BACK_AND_BOTTOMBAR_BUTTON_ONLY : STYLE_BACK, StringUtil.getString(R.string.info_first_wallet_list_activity_title), StringUtil.getString(R.string.info_first_add_wallet), !paymentFlow, this);
		setAppearance("slideAnimation");
		initComponents();
	}
	
	private void getIntentData() {
		Bundle extras = getIntent().getExtras(); 
		if (extras != null) {
		    paymentFlow = extras.getBoolean("paymentFlow", false);
		}
	}

	private void initComponents() {
		// These collections exist before the first load finishes, so checkForMaxBuyable never sees
		// null.
		offerCounts = new HashMap<>();
		unbuyableOffers = new ArrayList<>();

		noOffersTV = (TextView) findViewById(R.id.no_offers);
		noOffersHintTV = (TextView) findViewById(R.id.no_offers_hint); 
		noBalancesLabel = (TextView) findViewById(R.id.zoneCashNoBalances);
		zoneCashList = (ListView) findViewById(R.id.parker_zonecash_list);
		
		// The empty-state views stay hidden until a load reports whether any accounts exist.
		noOffersTV.setVisibility(View.GONE);
		noOffersHintTV.setVisibility(View.GONE);
		noBalancesLabel.setVisibility(View.GONE);
	}

	private void loadParkerAccounts() {
		showLoader(StringUtil.getString(R.string.zcl_loading));
		new Thread(new Runnable() {
			@Override
			public void run() {
				ZoneCashAccount[] accounts = Parker.getZoneCashAccounts();
				// Fresh collections are filled here and swapped in on the UI thread so counts do
				// not pile up across repeated resumes.
				final ArrayList<ZoneCashAccount> loadedAccounts = new ArrayList<ZoneCashAccount>();
				final HashMap<String, Integer> loadedCounts = new HashMap<String, Integer>();
				// A null or empty array leads to the no-offers view.
				if (accounts != null && accounts.length > 0) {
					for (ZoneCashAccount zca : accounts) {
						// canUseOffer returns true for every offer, so no account is skipped.
						if (!canUseOffer(zca.getOffer())) continue;
						
						loadedAccounts.add(zca);
						String id = zca.getOffer().getId();
						// For example, offers A, A and B give {A:2, B:1}.
						if (loadedCounts.containsKey(id)) {
							int count = loadedCounts.get(id);
							loadedCounts.put(id, ++count);
						} else {
							loadedCounts.put(id, 1);
						}
					}
					
					// The click position indexes existingAccounts, which the UI-thread swap below
					// sets to the same list the adapter receives.
					zoneCashList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							ZoneCashAccount account = existingAccounts.get(position);
						    if (!paymentFlow) {
						    	showDetail(account);
						    } else {
						    	selectOffer(account.getZonecashId());
						    }
						}
					});
					cancelLoader();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							existingAccounts = loadedAccounts;
							offerCounts = loadedCounts;
							zoneCashAdapter = new IFZoneCashListAdapter(IFZoneCashAccountListActivity.this, paymentFlow, existingAccounts);
							zoneCashList.setAdapter(zoneCashAdapter);
							noOffersTV.setVisibility(View.GONE);
							noOffersHintTV.setVisibility(View.GONE);
							noBalancesLabel.setVisibility(View.GONE);
							zoneCashList.setVisibility(View.VISIBLE);
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The empty case still swaps in the empty collections, so accounts and
							// counts from an earlier load are cleared.
							existingAccounts = loadedAccounts;
							offerCounts = loadedCounts;
						}
					});
					showNoOffersView();
				}
			}
		}).start();
	}

	private boolean canUseOffer(ZoneCashOffer offer) {
		return true;
	}

	/**
	 * Every account in existingAccounts has an entry in offerCounts because both are filled in the
	 * same loop. A maxBuyable of 0 imposes no limit. With maxBuyable 2 and a count of 2, the offer
	 * id is added. An id is added once for each account holding that offer.
	 */
	private void checkForMaxBuyable() {
		unbuyableOffers.clear();
		for (ZoneCashAccount za : existingAccounts) {
			int count = offerCounts.get(za.getOffer().getId());
			if (za.getMaxBuyable() != 0 && count >= za.getMaxBuyable()) {
				unbuyableOffers.add(za.getOffer().getId());
			}
		}
	}

	private void showNoOffersView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cancelLoader();
				zoneCashList.setVisibility(View.GONE);
				noOffersTV.setVisibility(View.VISIBLE);
				noOffersHintTV.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * The result carries the account id and a fixed billingtype_id, then the activity closes.
	 */
	private void selectOffer(String zone_cash_id) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("zoneCashId", zone_cash_id);
		resultIntent.putExtra("billingtype_id", "2");
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	private void showDetail(ZoneCashAccount account) {
		Intent detailIntent = new Intent(this, IFZoneCashDetailActivity.class);
		// The account is passed as its toString form under "zonecash".
		detailIntent.putExtra("zonecash", account.toString());
 	    startActivity(detailIntent);
	}
	
	public void buyNewOffer() {
		// The unbuyable list is recomputed just before launch so it reflects the latest loaded
		// counts.
		checkForMaxBuyable();
		Intent buyIntent = new Intent(this, IFZoneCashOfferListActivity.class);
		buyIntent.putStringArrayListExtra("UNBUYABLE_OFFERS", unbuyableOffers);
		startActivityForResult(buyIntent, 116);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Outside payment flow the returned id is ignored, and the list reloads in onResume after
		// returning.
		if (resultCode == RESULT_OK) {
			if (requestCode == 116) {
				String zoneCashId = data.getStringExtra("zoneCashId");
				if (paymentFlow) {
					selectOffer(zoneCashId);
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading on each resume refreshes the list after coming back from the detail or offer
		// screens.
		if (isLoggedIn()) {
			loadParkerAccounts();
		}
	}
	
	@Override
	public void navigateBack() {
		// In payment flow, the caller receives RESULT_CANCELED so it knows no account was chosen.
		if (paymentFlow) {
        	setResult(RESULT_CANCELED, new Intent());
        	finish();
        } else {
        	finish();
        }	
	}

	@Override
	public void onBackIconClicked() {
        navigateBack();
	}

	@Override
	public void onCartIconClicked() {

	}

	@Override
	public void onMenuIconClicked() {
		

	}

	@Override
	public void onButtonClicked() {
		buyNewOffer();
	}
	
}

/*
 * Fetches the transit operator list from the API, shows it as a lettered list, and lets the user
 * pick one to reconfigure the app. The load starts in onCreate if a session exists, and otherwise
 * from onReceiveSessionKey. A worker thread parses the alphabetical and nearby arrays and fills
 * the shared items list, then hands it to the adapter on the UI thread. Tapping a different
 * operator stores it in ApplicationSettings and starts WhiteLabel. WhiteLabel's callbacks then
 * proceed, show an error or call IFToolBox.restartApp. The ALLOW_NAVIGATION extra decides whether
 * a back icon shows and where proceed goes.
 */
package com.branevia.mobile.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.branevia.mobile.R;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.Response;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.Operator;
import com.branevia.mobile.transit.utils.BackgroundShape;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.RoundedCornerTransformation;
import com.branevia.mobile.utils.WhiteLabel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IFOperatorSelectorActivity extends IFActivity implements IFActivity.Navigation, WhiteLabel.Callback {
	/**
	 * Read as a boolean from the "intentData" bundle extra; it defaults to false when the extra or
	 * key is absent.
	 */
	public static String ALLOW_NAVIGATION = "ALLOW_NAVIGATION";

	/**
	 * Gson-parsed from the "location" and "alphabetical" arrays; both stay null when the response
	 * has no data object.
	 */
	private Operator[] nearby;
	private Operator[] operators;
	private boolean allowNavigation;

	/**
	 * Read once in initComponents; it suppresses re-selecting the same operator and drives the
	 * check mark in each row.
	 */
	private Operator operatorInUse;
	private ListView operatorList;
	private OperatorSelectionAdapter adapter;
	/**
	 * Rebuilt on every load by the worker thread and read by the adapter on the UI thread; clicks
	 * index into it directly, headings included.
	 */
	private ArrayList<OperatorListItem> items = new ArrayList<>();

	private AdapterView.OnItemClickListener operatorClickListener = new AdapterView.OnItemClickListener() {
		@Override
		@SuppressWarnings("Unused")
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			OperatorListItem item = items.get(position);
			if(item.isHeading) {
				return;
			}
			// Tapping the operator already in use does nothing; ids are compared with equals
			// rather than ==.
			if(operatorInUse == null || !item.operator.getId().equals(operatorInUse.getId())) {
				ApplicationSettings.setOperatorId(IFOperatorSelectorActivity.this, item.operator.getId());
				ApplicationSettings.setSelectedOperator(IFOperatorSelectorActivity.this, item.operator);
				ApplicationSettings.setInAppLanguageSetting(IFOperatorSelectorActivity.this, null);
				// The loader stays up until postFetchAppConfigs cancels it.
				showLoader(StringUtil.getString(R.string.please_wait));

				//this will initiate white label configuration change
				new WhiteLabel(IFOperatorSelectorActivity.this, item.operator.getId(), IFOperatorSelectorActivity.this).init();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_if_op_selector);

		// hasExtra is checked first so getBundleExtra is never dereferenced when the extra is
		// missing.
		allowNavigation = getIntent().hasExtra("intentData") &&
				getIntent().getBundleExtra("intentData").getBoolean(ALLOW_NAVIGATION, false);

		initUI(allowNavigation ? STYLE_BACK : STYLE_TITLEBAR_ONLY,
				StringUtil.getString(R.string.info_first_op_selector_activity_title), null, false, this);
		hideRightIcon();
		// Without navigation there is no way to leave before choosing an operator.
		if(!allowNavigation) { hideLeftIcon(); }

		initComponents();
		setAppearance("slideAnimation");

		// The API call needs a session key; without one, loading waits for onReceiveSessionKey.
		if(isLoggedIn()) {
			loadOperators();
		} else {
			PLog.i("Operator Selector Activity", "Waiting to obtain session key");
		}
	}

	private void initComponents() {
		operatorInUse = ApplicationSettings.getSelectedOperator(this);
		operatorList = findViewById(R.id.opList);
	}

	private void loadOperators() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				final APIResponse response = API.getOperators(ApplicationSettings.getSessionKey(IFOperatorSelectorActivity.this));
				if(response.status == Response.RequestStatus.SUCCESS) {
					if(response.response != null) {
						JSONObject json = response.response.optJSONObject("data");
						if(json != null) {
							JSONArray opListJSON = json.optJSONArray("alphabetical");
							JSONArray nearbyListJSON = json.optJSONArray("location");

							// A missing array is parsed as "[]", so Gson yields an empty array
							// rather than null.
							operators = new Gson().fromJson(opListJSON != null ? opListJSON.toString() : "[]", Operator[].class);
							nearby = new Gson().fromJson(nearbyListJSON != null ? nearbyListJSON.toString() : "[]", Operator[].class);
						}
					}

					List<OperatorListItem> listItems = new ArrayList<>();

					// Headings come from the first uppercased letter of consecutive names. For
					// example, Alpha, Avon, Bay gives the rows A, Alpha, Avon, B, Bay. This
					// assumes the API returns names in alphabetical order, because a letter that
					// reappears later gets a second heading.
					if(operators != null && operators.length > 0) {
						char current = operators[0].getName().toUpperCase().charAt(0);
						listItems.add(new OperatorListItem(String.valueOf(current), null));
						for(Operator operator : operators) {
							char first = operator.getName().toUpperCase().charAt(0);
							if(current != first) {
								listItems.add(new OperatorListItem(String.valueOf(first), null));
							}
							listItems.add(new OperatorListItem(null, operator));
							current = first;
						}
					}

					items.clear();
					// A measure-only adapter over the alphabetical rows is passed to
					// canAccommodateAll. The nearby section is added only when that check returns
					// false.
					if(!IFToolBox.canAccommodateAll(operatorList, new OperatorSelectionAdapter(operatorList.getContext(), listItems, true))) {

						if(nearby != null && nearby.length > 0) {
							items.add(new OperatorListItem(StringUtil.getString(R.string.transit_nearby_agencies), null));
							for(Operator operator : nearby) {
								items.add(new OperatorListItem(null, operator));
							}
						}
					}
					// Nearby rows, when added, come before the alphabetical rows, so an operator
					// can appear in both sections.
					items.addAll(listItems);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							cancelLoader();
							// When both lists are empty, the user sees a technical error instead
							// of a blank list.
							if(items.size() > 0) {
								adapter = new OperatorSelectionAdapter(IFOperatorSelectorActivity.this, items);
								operatorList.setAdapter(adapter);
								operatorList.setOnItemClickListener(operatorClickListener);
							} else {
								showError(ERROR_TECHNICAL);
							}
						}
					});
				} else {
					showError(ERROR_API);
				}
			}
		});
		// The loader is shown on the calling thread before the worker starts.
		showLoader(StringUtil.getString(R.string.loading));
		thread.start();

	}

	private void proceed() {
		Operator selectedOperator = ApplicationSettings.getSelectedOperator(IFOperatorSelectorActivity.this);
		if(selectedOperator != null) {
			// Tags crash reports with the chosen operator's id.
			FirebaseCrashlytics.getInstance().setCustomKey("soft_operator_id", selectedOperator.getId().intValue());
		}
		if(allowNavigation) {
			// With navigation allowed the app is restarted. Otherwise the fare screen opens and
			// this one finishes, so back does not return here.
			IFToolBox.restartApp(this);
		} else {
			startActivity(new Intent(this, IFSelectFareActivity.class));
			finish();
		}
	}

	@Override
	public void postFetchAppConfigs() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cancelLoader();
				proceed();
			}
		});
	}

	@Override
	public void onInsufficientInfo() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showError(ERROR_TECHNICAL, new Runnable() {
					@Override
					public void run() {
						IFToolBox.restartApp(IFOperatorSelectorActivity.this);
					}
				});
			}
		});
	}

	@Override
	public void onRestartRequired() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IFToolBox.restartApp(IFOperatorSelectorActivity.this);
			}
		});
	}

	@Override
	protected void onReceiveSessionKey(APIResponse res) {
		loadOperators();
	}


	/**
	 * Binds OperatorListItem rows, using a separate layout for headings and for operators.
	 */
	private class OperatorSelectionAdapter extends ArrayAdapter<OperatorListItem> {
		private RoundedCornerTransformation roundCorner;
		private BackgroundShape placeholder;
		/**
		 * When true, getView inflates rows without binding text or images; this instance is used
		 * only for sizing.
		 */
		private boolean measureOnly = false;

		public OperatorSelectionAdapter(Context context, List<OperatorListItem> objects) {
			super(context, R.layout.op_selector_list_item, objects);
			// Converts 4 dp to pixels once, and both the icon corner rounding and the placeholder
			// shape use this radius.
			int radius = IFToolBox.getPX(getContext(), 4.0F);
			roundCorner = new RoundedCornerTransformation(radius);
			placeholder = new BackgroundShape(ContextCompat.getColor(getContext(), R.color.if_op_list_head_bg), radius);
		}

		public OperatorSelectionAdapter(Context context, List<OperatorListItem> objects, boolean measure) {
			this(context, objects);
			measureOnly = measure;
		}

		@NonNull
		@Override
		@SuppressWarnings("Unused")
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			final OperatorListItem item = getItem(position);

			// The tag stores the row's isHeading flag, so a recycled view is reused only for a row
			// of the same kind.
			if(convertView == null || (Boolean) convertView.getTag() != item.isHeading) {
				convertView = getLayoutInflater().inflate(
						item.isHeading ? R.layout.op_selector_list_head :  R.layout.op_selector_list_item, null);
				convertView.setTag(item.isHeading);
			}
			if(measureOnly) { return convertView; }
			if(item.isHeading) {
				((TextView) convertView).setText(item.header);
			} else {
				Operator operator = item.operator;
				// When the operator has no icon, the pending Picasso request on the recycled
				// ImageView is cancelled. This stops a previous operator's image from arriving
				// later.
				if(operator.getIcon() != null && !TextUtils.isEmpty(operator.getIcon())) {
					Picasso.get().load(operator.getIcon()).transform(roundCorner).placeholder(placeholder).into((ImageView) convertView.findViewById(R.id.opIcon));
				} else {
					ImageView icon = convertView.findViewById(R.id.opIcon);
					Picasso.get().cancelRequest(icon);
					icon.setImageDrawable(null);
				}
				((TextView) convertView.findViewById(R.id.opName)).setText(operator.getName());
				// INVISIBLE rather than GONE keeps the row layout the same whether or not the
				// check shows.
				convertView.findViewById(R.id.opCheck).setVisibility(
						operatorInUse == null || !operator.getId().equals(operatorInUse.getId()) ? View.INVISIBLE : View.VISIBLE);
			}

			return convertView;
		}
	}

	/**
	 * A row that is either a letter or section heading, or an operator entry.
	 */
	private class OperatorListItem {
		private boolean isHeading;
		private String header;
		private Operator operator;

		public OperatorListItem(String header, Operator operator) {
			this.header = header;
			this.operator = operator;
			// Any non-empty header makes the row a heading; a null or empty header makes it an
			// operator row.
			isHeading = !TextUtils.isEmpty(header);
		}
	}

	@Override
	public void onMenuIconClicked() { }

	@Override
	public void onButtonClicked() {}

	@Override
	public void onCartIconClicked() { }

	@Override
	public void onBackIconClicked() {
		navigateBack();
	}

	@Override
	public void navigateBack() {
		finish();
	}
}

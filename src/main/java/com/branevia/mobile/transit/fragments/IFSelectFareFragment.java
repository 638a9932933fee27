/*
 * Drives a transit fare picker. It loads the fares for a route on a background thread, then chains
 * spinners: choosing a fare fills the ticket or rider-type spinner, and that fills either the
 * quantity spinner directly or, for distance-based fares, the source and destination spinners
 * before quantities. Each selection is posted back to the spinner, so the next spinner is rebuilt
 * after the selection callback returns. On the first pass the stored last-used fare, ticket, stops
 * and quantity are preselected, which firstLay tracks. Adding to the cart merges the chosen ticket
 * into a JSON array held by Cart, logs analytics events and opens the cart screen; the host must
 * be an IFActivity and call init once the view exists.
 */
package com.branevia.mobile.transit.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFActivity;
import com.branevia.mobile.activities.IFDialogue;
import com.branevia.mobile.activities.IFOperatorSelectorActivity;
import com.branevia.mobile.activities.IFSelectFareActivity;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.activities.IFTransitCartActivity;
import com.branevia.mobile.adapters.SpinnerAdapter;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.Fare;
import com.branevia.mobile.models.Operator;
import com.branevia.mobile.models.RouteBasedFare;
import com.branevia.mobile.models.Ticket;
import com.branevia.mobile.transit.utils.BackgroundShape;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Cart;
import com.branevia.mobile.utils.Fares;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.RoundedCornerTransformation;
import com.branevia.mobile.utils.ui.ViewUtils;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IFSelectFareFragment extends Fragment {

	/**
	 * Host hooks: onViewCreated fires at the end of the fragment's own onViewCreated, and
	 * postFetch fires once the fare load has finished, with whether a fare array was obtained.
	 */
	public static interface CallBack {
		public void onViewCreated();
		public void postFetch(boolean hasFares);
	}

	private View view;
	/**
	 * Warning icon whose tag holds the message to toast; a null tag makes a click do nothing.
	 */
	private View alert;
	private View fareWrap;
	private View ticketWrap;
	private View sourceWrap;
	private View destinationWrap;
	private View quantityWrap;
	private View noFare;
	private Operator operator;

	/**
	 * Route the fares are loaded for; it is also written to Cart and passed to the cart screen.
	 */
	private String routeJson;
	/**
	 * Filled on a worker thread in fetchFares and read on the UI thread; while it is non-null,
	 * further fetchFares calls do nothing.
	 */
	private Fare[] fares;
	/**
	 * Ticket that add() will put in the cart; it is null until a quantity list has been built for
	 * a concrete ticket.
	 */
	private Ticket selectedTicket;

	private Context mContext;
	
	private Spinner fareSpinner;
	private Spinner ticketSpinner;
	private Spinner sourceSpinner;
	private Spinner destinationSpinner;
	private Spinner quantitySpinner;
	private TextView fareDetail;

	private CallBack callBack;

	/**
	 * True until the first quantity list is built; only while it is true are the stored last-used
	 * choices applied to the spinners.
	 */
	private boolean firstLay = true;

	/**
	 * Restored positions from the last purchase; -1 means nothing was found, and since the checks
	 * use > 0, position 0 is left as the spinner's default selection.
	 */
	int defaultFareIndex = -1;
	int defaultFareTypeIndex = -1;
	int defaultQuantity = -1;
	int defaultStartIndex = -1;
	int defaultDestIndex = -1;

	/**
	 * Maps ticket id to a dollar string for the current distance-based fare, so destination rows
	 * can show a price.
	 */
	private Map<String, String> priceMap = new HashMap<String, String>();

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Wrap views are kept as fields so later steps can show or hide each stage of the chain.
		view = inflater.inflate(R.layout.transit_select_fare, container, false);
		alert = view.findViewById(R.id.fare_alert);
		fareWrap = view.findViewById(R.id.fare_wrap);
		ticketWrap = view.findViewById(R.id.ticketWrap);
		sourceWrap = view.findViewById(R.id.sourceWrap);
		destinationWrap = view.findViewById(R.id.destinationWrap);
		quantityWrap = view.findViewById(R.id.quantityWrap);
		noFare = view.findViewById(R.id.no_fare);
		fareDetail = view.findViewById(R.id.fare_detail);
		fareSpinner = view.findViewById(R.id.fareSpinner);
		ticketSpinner = view.findViewById(R.id.ticketSpinner);
		sourceSpinner = view.findViewById(R.id.sourceSpinner);
		destinationSpinner = view.findViewById(R.id.destinationSpinner);
		quantitySpinner = view.findViewById(R.id.quantitySpinner);
		
		operator = ApplicationSettings.getSelectedOperator(getActivity());
		// Without a selected operator the operator header (opMeta) stays in its layout state and
		// no icon is loaded.
		if(operator != null) {

			if (!TextUtils.isEmpty(operator.icon)) {
				int widthDip = IFToolBox.getPX(getActivity(), 4f);
				Picasso.get().load(operator.icon)
						.placeholder(new BackgroundShape(ContextCompat.getColor(getActivity(), R.color.if_op_list_head_bg), widthDip))
						.transform(new RoundedCornerTransformation(widthDip))
						.into((ImageView) view.findViewById(R.id.opIcon));
			}

			final TextView opName = view.findViewById(R.id.opName);
			opName.setText( operator.getName() );
			// Opens the operator selector with navigation allowed, packed in a Bundle under the
			// "intentData" extra.
			opName.setOnClickListener( v -> {
				Bundle data = new Bundle();
				data.putBoolean(IFOperatorSelectorActivity.ALLOW_NAVIGATION, true);
				Intent intent = new Intent(getActivity(), IFOperatorSelectorActivity.class);
				intent.putExtra("intentData", data);
				getActivity().startActivity(intent);
			});
			view.findViewById(R.id.opMeta).setVisibility(View.VISIBLE);
		}
		
		// INVISIBLE keeps the alert and fare area in the layout while hiding them until update()
		// runs after the fetch.
		alert.setVisibility(View.INVISIBLE);
		fareWrap.setVisibility(View.INVISIBLE);
		noFare.setVisibility(View.GONE);
		view.setContentDescription( StringUtil.getString(R.string.info_first_select_fares_label) );
		view.setFocusable(true);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (alert != null) {
			alert.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// The tag is set by the fare row view when a fare is outside its usage window,
					// and cleared otherwise.
					if (v.getTag() == null)
						return;
					PToaster.makeToast(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView(), (String) v.getTag(), PToaster.ToastType.WARNING);
				}
			});
		}

		Activity activity = getActivity();
		if (activity != null) {
			// Only the dedicated select-fare screen recolours the header; other hosts keep the
			// layout colour.
			if (activity instanceof IFSelectFareActivity) {
				view.findViewById(R.id.fare_header)
						.setBackgroundColor(ContextCompat.getColor(activity, R.color.if_activity_select_fare_header));
			}
		}
		if(callBack != null)
			callBack.onViewCreated();
	}

	/**
	 * Must be called with the context used to inflate every spinner adapter; it starts the fare
	 * fetch straight away.
	 */
	public void init(Context mContext, String routeJson) {
		this.mContext = mContext;
		this.routeJson = routeJson;
		fetchFares();
	}

	private void fetchFares() {
		// Guard against refetching: once fares exist, a second init only updates mContext and
		// routeJson.
		if(this.fares != null)
			return;
		((IFActivity)getActivity()).showLoader(StringUtil.getString(R.string.transit_fetching_fares));
		
		// The anonymous Thread subclass calls start() in its own instance initializer, so
		// constructing it is enough to launch the work.
		new Thread(new Runnable() {

			public void run() {

				fares = Fares.getFares(routeJson);
				
				// A null result clears the Fares cache and retries once; a second null makes
				// update() show the no-fare view.
				if(fares == null) {
					Fares.invalidateCache();
					fares = Fares.getFares(routeJson);
				}

				// Restores the last choice only on the first layout. For example, a stored fare id
				// matching fares[2] sets defaultFareIndex to 2, and if that fare is not
				// distance-based, its tickets are searched for the stored ticket id.
				if (firstLay && fares != null && fares.length > 0) {

					String fareId = Fares.fetchLastSelectedFareID();

					if (!TextUtils.isEmpty(fareId)) {
						Fare lastUsedFare = null;
						int index = 0;

						for (; index < fares.length; index++) {
							if (fareId.equals(fares[index].getId())) {
								defaultFareIndex = index;
								lastUsedFare = fares[index];
								break;
							}
						}

						if (lastUsedFare != null && !lastUsedFare.isDistanceBased()) {
							String ticketId = Fares.fetchLastSelectedFareTypeID();
							index = 0;

							for (; index < lastUsedFare.getTickets().length; index++) {
								if (ticketId.equals(lastUsedFare.getTickets()[index].getId())) {
									defaultFareTypeIndex = index;
									break;
								}
							}

						}
					}

					// The stored quantity is matched later against the generated quantity values,
					// not against positions.
					defaultQuantity = Fares.fetchLastSelectedQuantity();
				}

				if (getActivity() != null)
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							IFActivity ifActivity = ((IFActivity)getActivity());
							// The activity may have gone away while the worker ran; then neither
							// the UI nor the loader is touched.
							if(ifActivity == null || ifActivity.isFinishing())
								return;
							update();
							ifActivity.cancelLoader();
						}
					});

			}
		}){{
			start();
		}};
	}

	private void update() {
		// An empty but non-null array still takes this branch and reports that fares were found.
		if (fares != null) {
			fareWrap.setVisibility(View.VISIBLE);
			noFare.setVisibility(View.GONE);
			displayFares();
			postFetch(true);
		} else {
			fareWrap.setVisibility(View.INVISIBLE);
			noFare.setVisibility(View.VISIBLE);
			postFetch(false);
		}
	}

	private void displayFares() {
		// The collapsed view and the drop-down rows inflate different layouts; the constructor
		// layout is not used for the collapsed row.
		ArrayAdapter<Fare> fareListAdapter = new ArrayAdapter<Fare>(mContext,
				R.layout.transit_spinner_fare_row, fares) {

			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.transit_spinner_row, parent, false);
				}

				Fare fare = getItem(position);
				// Rendering the collapsed row also updates the warning icon, so the alert always
				// reflects the fare on display.
				Ticket.State state = fare.getUsageFrame();

				TextView textView = convertView.findViewById(R.id.spinnerRow);
				textView.setText(fare.getName());

				switch (state) {
					case BEFORE_USAGE_FRAME:
					case AFTER_USAGE_FRAME:
						alert.setTag(StringUtil.getString(
								R.string.transit_ticket_cannot_be_used,
								IFToolBox.formatDate(fare.getUsageSince(),
										"MMM dd, yyyy hh:mm a"),
								IFToolBox.formatDate(fare.getUsageUntil(),
										"MMM dd, yyyy hh:mm a")));
						alert.setVisibility(View.VISIBLE);
						// Firing the click straight away shows the usage-window warning as a toast
						// whenever a fare outside its window is displayed.
						alert.callOnClick();
						break;
					default:
						alert.setTag(null);
						alert.setVisibility(View.INVISIBLE);
						break;
				}
				return convertView;
			}

			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.transit_spinner_fare_row, parent, false);
				}

				Fare fare = getItem(position);

				TextView name = convertView.findViewById(R.id.spinnerRow);
				name.setText(fare.getName());

				TextView label = convertView.findViewById(R.id.fare_label);
				label.setText(fare.getLabel());
				return convertView;
			}

		};

		fareSpinner.setAdapter(fareListAdapter);
		fareSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
				// Posting defers building the ticket spinner to a later message on the UI thread,
				// after this callback has returned.
				parent.post(new Runnable() {
					public void run() {
						setTicketsforFare(fares[position]);
					}
				});
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Setting the selection fires the listener above, which cascades the restored choice down
		// the chain.
		if (firstLay && defaultFareIndex > 0) {
			fareSpinner.setSelection(defaultFareIndex);
		}
	}

	private void setTicketsforFare(final Fare fare) {
		String label = fare.getLabel();
		if (TextUtils.isEmpty(label)) {
			fareDetail.setVisibility(View.GONE);
		} else {
			fareDetail.setText(label);
			fareDetail.setVisibility(View.VISIBLE);
		}
		// Cleared first so a ticket from the previously chosen fare cannot be added while the new
		// chain is being built.
		selectedTicket = null;
		// Distance-based fares hide every later stage until route info arrives; other fares feed
		// their tickets straight into the type spinner.
		if (fare.isDistanceBased()) {
			ticketWrap.setVisibility(View.GONE);
			sourceWrap.setVisibility(View.GONE);
			destinationWrap.setVisibility(View.GONE);
			quantityWrap.setVisibility(View.GONE);
			initSourceDestination(fare);
		} else {
			sourceWrap.setVisibility(View.GONE);
			destinationWrap.setVisibility(View.GONE);
			displayFareType(fare.getTickets());
		}
	}

	private void initSourceDestination(final Fare fare) {
		((IFActivity) getActivity()).showLoader(StringUtil.getString(R.string.please_wait));

		new Thread(new Runnable() {

			public void run() {

				// Entries are keyed by ticket id and later matched by each destination stop's
				// ticket id to label its price.
				if(fare.getTickets() != null){
					for(Ticket ticket : fare.getTickets()) {
						priceMap.put(ticket.getId(), ViewUtils.getDollarsFromCents(ticket.getRateInCents()));
					}
				}else if(!priceMap.isEmpty()){
					priceMap.clear();
				}

				final RouteBasedFare[] routeBasedFares = Fares.fetchRouteInfo(fare);

				// Restores rider type, start stop and destination: the stored ticket id selects a
				// RouteBasedFare, the stored start id selects a route by its start stop, and the
				// stored destination id selects a position among that start stop's end stops.
				if (firstLay && routeBasedFares != null) {

												String ticketId = Fares
														.fetchLastSelectedFareTypeID();

														int index = 0;
														int srcOrder = 0;

														for (; index < routeBasedFares.length; index++) {

															if (ticketId.equals(routeBasedFares[index].getId())) {

																defaultFareTypeIndex = index;
																String startId = Fares.fetchLastSelectedRouteStartID();

																String destinationId = Fares.fetchLastSelectedRouteDestinationID();

																for (srcOrder = 0; srcOrder < routeBasedFares[index].getRoutes().length; srcOrder++) {

																	if (startId.equals(routeBasedFares[index].getRoutes()[srcOrder].getStart().getId())) {

																		defaultStartIndex = srcOrder;

																		RouteBasedFare.Route.Stop src = routeBasedFares[index].getRoutes()[srcOrder].getStart();

																		for (int o = 0; o < src.getEnd().length; o++) {

																			// No break here, so if several end stops share the
																			// id, the last match wins.
																			if (destinationId.equals(src.getEnd()[o].getId())) {
																				defaultDestIndex = o;
																			}
																		}
																	}
																}
															}
														}
				}

				Activity currentActivity = getActivity();

				// The route lookup may outlive the screen; returning here leaves the loader as it
				// was and shows nothing.
				if (currentActivity == null || currentActivity.isDestroyed() || currentActivity.isFinishing()) {
					return;
				}

				IFActivity activity = (IFActivity) (currentActivity);
				activity.cancelLoader();

				// A null lookup is reported as an API error and the type spinner is not rebuilt.
				if (routeBasedFares == null) {
					activity.showError(IFActivity.ERROR_API);
					PLog.e("No route classes for " + fare.getId());
				} else {
							currentActivity.runOnUiThread(new Runnable() {
								public void run() {
									displayFareType(routeBasedFares);
								}
							});
				}
			}

		}) {{
			start();
		}};

	}

	/**
	 * Builds the second spinner from either Ticket[] (fixed fares) or RouteBasedFare[]
	 * (distance-based); every item that is not a Ticket is cast to RouteBasedFare.
	 */
	private <Type> void displayFareType(final Type[] dataSet) {

		SpinnerAdapter<Type> ticketTypesSpinnerAdapter = new SpinnerAdapter<Type>(
				mContext, dataSet) {

			@Override
			public String getSpinnerRowContent(Type data) {

				if(data instanceof Ticket){

					Ticket ticket = (Ticket) data;
					Integer rateInCents = ticket.getRateInCents();
					// With a known rate the row reads "price - name"; without one, the ticket name
					// alone.
					return rateInCents != null
							? String.format("%1$s - %2$s", ViewUtils.getDollarsFromCents(rateInCents), ticket.getName())
							: ticket.getName();

				}else{

					RouteBasedFare routeBasedFare = (RouteBasedFare) data;
					return StringUtil.getString(routeBasedFare.getNameKey());

				}
			}
		};

		ticketSpinner.setAdapter(ticketTypesSpinnerAdapter);
		ticketSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
				final Object dataItem = parent.getAdapter().getItem(position);
				parent.post(new Runnable() {
					public void run() {
						// A Ticket goes straight to quantities, while a rider type first needs a
						// source and a destination.
						if(dataItem instanceof Ticket){
							displayQuantities((Ticket) dataItem);
						}else{
							RouteBasedFare routeBasedFare = (RouteBasedFare) dataItem;
							displaySource(routeBasedFare.getRoutes());
						}
					}
				});
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		TextView ticketTypeHeader = ticketWrap
				.findViewById(R.id.ticketTypeHeader);

		// The header text follows the runtime array type, so a Ticket[] reads as fare type and
		// anything else as rider type.
		ticketTypeHeader
				.setText(StringUtil
						.getString(((dataSet instanceof Ticket[]) ? R.string.info_first_fare_type
								: R.string.info_first_rider_type)));

		if (firstLay && defaultFareTypeIndex > 0) {
			ticketSpinner.setSelection(defaultFareTypeIndex);
		}

		ticketWrap.setVisibility(View.VISIBLE);
	}

	private void displaySource(final RouteBasedFare.Route[] routes) {

		// Each row shows the route's start stop; selecting a row passes that stop's end stops on
		// as destinations.
		SpinnerAdapter sourceSpinnerAdapter = new SpinnerAdapter<RouteBasedFare.Route>(
				mContext, routes) {
			@Override
			public String getSpinnerRowContent(RouteBasedFare.Route data) {
				return StringUtil.getString(data.getStart().getNameKey());
			}
		};

		sourceSpinner.setAdapter(sourceSpinnerAdapter);
		sourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				final RouteBasedFare.Route.Stop[] stops = ((RouteBasedFare.Route) parent.getAdapter().getItem(position)).getStart().getEnd();
				parent.post(new Runnable() {
					public void run() {
						displayDestinations(stops);
					}
				});
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		sourceWrap.setVisibility(View.VISIBLE);

		// Selection is applied after the wrap is shown; the listener then posts the destination
		// build.
		if (firstLay && defaultStartIndex > 0) {
			sourceSpinner.setSelection(defaultStartIndex);
		}
	}

	private void displayDestinations(final RouteBasedFare.Route.Stop[] stops) {

		SpinnerAdapter destinationSpinnerAdapter = new SpinnerAdapter<RouteBasedFare.Route.Stop>(
				mContext, stops) {
			@Override
			public String getSpinnerRowContent(RouteBasedFare.Route.Stop data) {
				// The price prefix appears only when the stop's ticket id was collected into
				// priceMap for this fare.
				String ticketCost = priceMap.get(data.getTicketID());
				String stopName = StringUtil.getString(data.getNameKey());
				return ticketCost != null ?
						String.format("%1$s - %2$s", ticketCost, stopName)
						: stopName;
			}
		};

		destinationSpinner.setAdapter(destinationSpinnerAdapter);
		destinationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The stop's ticket id is resolved against the fare selected right now. With no
				// matching ticket the quantity spinner is dimmed and disabled, and the selected ticket
				// is cleared so add() does nothing.
				final String ticketId  = ((RouteBasedFare.Route.Stop) parent.getAdapter().getItem(position)).getTicketID();
				Fare fare = (Fare) fareSpinner.getSelectedItem();

				parent.post(new Runnable() {
					public void run() {
						Ticket ticket = Fares.extractTicket(fare, ticketId);
						if(ticket != null)
							displayQuantities(ticket);
						else
							disableQuantities();
					}
				});
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		destinationWrap.setVisibility(View.VISIBLE);

		if (firstLay && defaultDestIndex > 0) {
			destinationSpinner.setSelection(defaultDestIndex);
		}
	}

	/**
	 * Leaves the current quantity adapter in place and only dims and disables it.
	 */
	private void disableQuantities() {
		selectedTicket = null;
		quantitySpinner.setEnabled(false);
		quantitySpinner.setAlpha(0.6f);
	}

	/**
	 * Builds quantities from min to max in steps. For example, with no min or max on the ticket (1
	 * to 10) and a multi-ticket fare of 3, the list is 1, 4, 7, 10, and a stored quantity of 7
	 * gives selectedIndex 2.
	 */
	private void displayQuantities(Ticket ticket) {
		selectedTicket = ticket;

		Fare fare = (Fare) fareSpinner.getSelectedItem();
		int minQuantity = 1;
		int maxQuantity = 10;
		int selectedIndex = -1;

		List<Integer> quantities = new ArrayList<>();

		if (selectedTicket.getMinQuantity() != null)
			minQuantity = selectedTicket.getMinQuantity();

		if (selectedTicket.getMaxQuantity() != null){
			maxQuantity = selectedTicket.getMaxQuantity();
		}

		// Multi-ticket fares are offered in steps of the fare's ticket count
		int step = 1;

		// Only a multi-ticket value of exactly 1 switches the step to the fare's ticket count.
		if (fare.getMultiTicket() == 1) {
			step = fare.getNumber();
		}

		int index = 0;

		int min = minQuantity;
		// A min above max leaves the list empty.
		while (min <= maxQuantity) {
			quantities.add(min);
			if (defaultQuantity == min) {
				selectedIndex = index;
			}
			min += step;
			index++;
		}

		SpinnerAdapter quantitySpinnerAdapter = new SpinnerAdapter<Integer>(
				mContext, quantities.toArray(new Integer[quantities.size()])) {
			@Override
			public String getSpinnerRowContent(Integer data) {
				return String.valueOf(data);
			}
		};

		quantitySpinner.setAdapter(quantitySpinnerAdapter);

		// Index 0 is the spinner's default, so only later positions need an explicit selection.
		if (firstLay && selectedIndex > 0) {
			quantitySpinner.setSelection(selectedIndex);
		}

		quantitySpinner.setEnabled(true);
		quantitySpinner.setAlpha(1.0f);
		quantityWrap.setVisibility(View.VISIBLE);

		// The first quantity build ends restoration, so later fare changes start from each
		// spinner's first item.
		firstLay = false;
	}

	public void addToCart(final boolean isMap) {

// Before onCreateView the spinners are null, so a tap that early does nothing.
if(fareSpinner == null || ticketSpinner == null || quantitySpinner == null){
	return;
}

		String cartRouteJson = Cart.getRouteJson();

		// Two null route strings count as the same route.
		final boolean sameRoute = routeJson == null ? (cartRouteJson == null)
				: routeJson.equals(cartRouteJson);

		// Adding from a different route while the cart holds tickets first asks for confirmation;
		// proceeding resets the cart's fare calculation and then adds.
		if (Cart.getCartCount() > 0 && !sameRoute) {
			final IFActivity caller = (IFActivity) getActivity();
			RelativeLayout alert = IFDialogue.getAlertBox(
					caller.getDefaultIFDialogue(),
					StringUtil.getString(
							R.string.info_first_cart_route_change_msg,
							Cart.getCartCount()),
					StringUtil
							.getString(R.string.info_first_cart_route_change_proceed),
					new View.OnClickListener() {

						public void onClick(View v) {
							caller.getDefaultIFDialogue().dismiss();
							Cart.invalidateFareCalculation(true);
							add(isMap);
						}
					});

			caller.getDefaultIFDialogue().newDialogue(
					IFToolBox.getString(caller,
							R.string.info_first_cart_route_change_title),
					alert, 0);

			
		}else{
			add(isMap);
		}

	}

	private void add(boolean isMap) {

		// No ticket is chosen yet, or the destination had no matching ticket; nothing is stored
		// and the cart is not opened.
		if (selectedTicket == null)
			return;

		Fare fare = (Fare) fareSpinner.getSelectedItem();
		int quantity = (Integer) quantitySpinner.getSelectedItem();
		
		// Distance-based purchases also remember the rider type, start stop and destination ids so
		// the next visit can restore them.
		if (fare.isDistanceBased()) {
			Fares.storeLastFareData(
					fare.getId(),
					((RouteBasedFare) ticketSpinner.getSelectedItem()).getId(),
					((RouteBasedFare.Route) sourceSpinner.getSelectedItem()).getStart()
							.getId(),
					((RouteBasedFare.Route.Stop) destinationSpinner.getSelectedItem())
							.getId(), quantity);
			
		} else {
			Fares.storeLastFareData(fare.getId(), selectedTicket.getId(), null,
					null, quantity);
		}
		
		String currentJSONTicketList = Cart.getCartContents();
		JSONArray jsonTicketList = null;

		// A missing, empty or unreadable cart string starts a fresh array, so unreadable existing
		// contents are replaced.
		if (currentJSONTicketList == null || "".equals(currentJSONTicketList)) {
			jsonTicketList = new JSONArray();
		} else {
			try {
				jsonTicketList = new JSONArray(currentJSONTicketList);
			} catch (Exception e) {
				PLog.e("Error while parsing existing tickets in cart :: "
						+ e.getMessage());
				jsonTicketList = new JSONArray();
			}
		}

		try {

			// Check if the item already exists
			int index = 0;
			boolean found = false;
			for (; index < jsonTicketList.length(); index++) {
				JSONObject jsonTicket = jsonTicketList.getJSONObject(index);

				// Entries are matched by ticket id; for example, an entry with number 2 plus a
				// quantity of 3 becomes number 5 instead of a second entry.
				if (selectedTicket.getId().equals(jsonTicket.opt("id"))) {
					found = true;
					break;
				}
			}

			// If already exists increment the count
			if (found) {

				JSONObject jsonTicket = jsonTicketList.getJSONObject(index);
				int number = jsonTicket.optInt("number", 0);
				jsonTicket.put("number", number + quantity);

				jsonTicketList.put(index, jsonTicket);

			} else {

				try {
					JSONObject jsonTicket = new JSONObject();
					jsonTicket.put("id", selectedTicket.getId());
					jsonTicket.put("number", quantity);

					jsonTicketList.put(jsonTicket);

				} catch (Exception e) {
					PLog.e("Error while adding new tickets :: " + e.getMessage());
				}
			}

			String cartContents = jsonTicketList.toString();

			// The cart is tagged with this route, which addToCart compares on the next add.
			Cart.setRouteJson(routeJson);
			Cart.setCartContents(cartContents);
			// The cart count goes up by the quantity added, not by the number of distinct entries.
			Cart.setCartCount(Cart.getCartCount() + quantity);

			// Firebase analytics event
			int total = IFToolBox.opt(selectedTicket.getRateInCents(), 0)
					+ IFToolBox.opt(selectedTicket.getConvenienceFeeInCents(), 0);

			// One add_to_cart event per unit. The price is the rate plus the convenience fee in
			// cents, read with scale 2: for example 250 + 25 gives "2.75".
			for (int i = 0; i < quantity; i++) {
				Bundle params = new Bundle();
				params.putString("itemPrice", BigDecimal.valueOf(total, 2).toString());
				params.putString("currency", "USD");
				params.putString("itemId", selectedTicket.getId());
				params.putString("itemType", selectedTicket.getName());
				params.putString("itemName", fare.getName());

				FirebaseAnalytics.getInstance(getContext()).logEvent("add_to_cart", params);
			}

		} catch (Exception e) {
			PLog.e("Error while parsing existing tickets in cart :: "
					+ e.getMessage());
		}

		// Runs even when the JSON update failed, so the cart screen still opens.
		openCart(isMap);

	}

	private void openCart(boolean isMap) {
		Intent intent = new Intent(mContext, IFTransitCartActivity.class);
		intent.putExtra("fromMap", isMap);
		
		// The route is passed only when it is non-empty, alongside whether the flow started from
		// the map.
		if(this.routeJson != null && !this.routeJson.equals("")) {
			intent.putExtra("routeJson", this.routeJson);
		}
		startActivity(intent);
	}

	public void postFetch(boolean hasFares) {
		PLog.i(hasFares ? "Got fares!" : "No Fare!!");

		IFActivity currentActivity = (IFActivity) getActivity();
		// The bottom button is enabled only on the select-fare screen when it has one; a failed
		// fetch never disables it here.
		if(currentActivity instanceof IFSelectFareActivity && currentActivity.getBottomBarButton() != null) {
			if(hasFares)
				currentActivity.enableBottomBarButton();
		}

		// The first-run tip appears once after 450 ms, and its flag is stored only after the toast
		// is shown.
		if(hasFares && !ApplicationSettings.getFareHintShown(mContext) && getView() != null) {
			getView().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getActivity() == null)
						return;
					PToaster.makeToast(mContext, (ViewGroup) getActivity().getWindow().getDecorView(),
							StringUtil.getString(R.string.info_first_first_run_fare_tip), PToaster.ToastType.WARNING);
					ApplicationSettings.setFareHintShown(mContext, true);
				}
			}, 450);
		}

		if(callBack != null)
			callBack.postFetch(hasFares);
	}

	/**
	 * Changes the route used by add and openCart; it does not refetch, because fetchFares returns
	 * early once fares exist.
	 */
	public void setRouteJson(String routeJson) {
		this.routeJson = routeJson;
	}

	public void setCallBack(CallBack callBack) {
		this.callBack = callBack;
	}

}

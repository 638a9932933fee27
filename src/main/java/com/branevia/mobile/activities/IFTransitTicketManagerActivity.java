/*
 * Lists the user's transit ticket sessions in two sections, lets them pick unused tickets by
 * tapping, and sends the picked tickets to the server to start rides. On resume, swipe refresh or
 * arrival of a session key, loadSessionData fetches sessions on a worker thread, groups them by
 * first ticket id through classifySessions into temporary holders and index maps, then swaps the
 * holders into the adapter-backed lists on the UI thread. Taps on the inactive list change
 * per-type chosen quantities and the running total netSelected, which drives the bottom button
 * label and the clear-selection bar. The bottom button runs showDialogue, which splits chosen
 * types by whether they can be used now, shows a restriction or confirm dialog, and on
 * confirmation startRides posts the tickets and moves to the session screen when the status is
 * 200.
 */
package com.branevia.mobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.branevia.mobile.R;
import com.branevia.mobile.adapters.TicketManagerAdapter;
import com.branevia.mobile.adapters.TicketManagerConfirmAdapter;
import com.branevia.mobile.adapters.TicketManagerRestrictionAdapter;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.fragments.menu.InfoFirstMenuItem;
import com.branevia.mobile.fragments.menu.InfoFirstMenuItems;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.Ticket;
import com.branevia.mobile.models.TransitSession;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.transit.utils.TicketType;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.LandingPage;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.Parker;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 1. List tickets for this session
 * 2. Allow user to choose a ticket to scan
 */

public class IFTransitTicketManagerActivity extends IFActivity implements IFActivity.Navigation, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Each adapter wraps the matching TicketType list declared below, so those lists are cleared
     * and refilled in place rather than replaced; the active one also holds expired sessions.
     */
    TicketManagerAdapter activeTicketAdapter, inactiveTicketAdapter;
    ListView activeTicketList, inactiveTicketList;
    /**
     * Map a numeric ticket id to the index of its TicketType in the matching list;
     * classifySessions fills them while the holders are built, and updateCounter reads the
     * inactive one to find the tapped type.
     */
    SparseArray<Integer> activeTicketMap, inactiveTicketMap;
    ArrayList<TicketType> activeTicketTypes, inactiveTicketTypes;
    /**
     * Built on the loader thread and copied into the shown lists on the UI thread, then set to
     * null, so a non-null holder means the maps already describe data that is not yet on screen.
     */
    ArrayList<TicketType> tempActiveHolder, tempInactiveHolder;
    RelativeLayout activeWrap, inactiveWrap;
    SwipeRefreshLayout wrap;
    RelativeLayout clear, purchaseTicketsBar;
    Button use;
    /**
     * Label of the use button with no count; updateUseButton appends the selected total to it.
     */
    String DEFAULT_USE_BUTTON_TEXT;
    private IFDialogue dialogue;

    /**
     * Rebuilt on each showDialogue call: choosenTickets holds one JSON object per chosen session
     * of each eligible type, and the two lists split the chosen types by whether their sample
     * ticket can be used now.
     */
    JSONArray choosenTickets;
    ArrayList<TicketType> choosenAndEligible;
    ArrayList<TicketType> choosenAndIneligible;

    /**
     * Sum of chosen quantities over all inactive types; zero hides the use button and the clear
     * bar. Each load and clearSelection reset it to zero.
     */
    int netSelected;
    private static final String TAG = "IFTransitTicketManagerActivity";

    /**
     * Static, so every instance of this activity shares it; it orders access to netSelected, the
     * maps, the holders and the lists between the loader thread and UI callbacks.
     */
    private static final Object mutex = new Object();

    /**
     * Made visible only when a load returns no sessions, and hidden again by the next load that
     * finds some.
     */
    TextView noTicketsMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if_transit_ticket_manager);
        initUI(STYLE_BACK, IFToolBox.getString(this, R.string.info_first_ticket_wallet_activity_title), IFToolBox.getString(this, R.string.info_first_ticket_wallet_use_now), true, this);
        // The default animation is used when this activity is the landing page, the slide
        // animation otherwise.
        setAppearance(isLandingPage() ? "defaultAnimation" : "slideAnimation");
        getIntentData();
        initComponents();
    }

    /**
     * Shows a success toast only when the launching intent carries a fare name under "id" and a
     * positive "numberoftickets"; a missing count defaults to 0, so no toast. For example 2
     * tickets of one fare give a toast formatted with 2 and that fare name.
     */
    private void getIntentData() {
        Intent i = getIntent();
        String fareName = i.getStringExtra("id");
        int newTickets = i.getIntExtra("numberoftickets", 0);
        if (fareName != null && newTickets > 0) {
            PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.info_first_purchase_success_toast, newTickets, fareName), PToaster.ToastType.SUCCESS);
        }
    }

    /**
     * Looks up views, creates empty lists, maps and adapters, and wires the list taps; no data is
     * loaded here, since loading starts from onResume or onReceiveSessionKey. Both sections start
     * hidden and netSelected starts at 0.
     */
    public void initComponents() {
        // Get references
        netSelected = 0;

        DEFAULT_USE_BUTTON_TEXT = IFToolBox.getString(this, R.string.info_first_ticket_wallet_use_now);
        use = getBottomBarButton();
        clear = (RelativeLayout) findViewById(R.id.clearSelectionContainer);
        wrap = (SwipeRefreshLayout) findViewById(R.id.totalWrap);
        activeWrap = (RelativeLayout) findViewById(R.id.activeWrap);
        inactiveWrap = (RelativeLayout) findViewById(R.id.inActiveWrap);
        activeTicketList = (ListView) findViewById(R.id.activeTicketList);
        inactiveTicketList = (ListView) findViewById(R.id.inActiveTicketList);

        // Localise the clear button text
        Button clearBut = (Button) clear.findViewById(R.id.btn_clear_selection);
        clearBut.setText(StringUtil.getString(R.string.info_first_ticket_wallet_clear_selection));

        activeTicketMap = new SparseArray<>();
        activeTicketTypes = new ArrayList<>();
        activeTicketAdapter = new TicketManagerAdapter(this, R.layout.transit_ticket_manager_list_item, activeTicketTypes, true);
        noTicketsMessage = (TextView) findViewById(R.id.no_tickets_found);

        inactiveTicketMap = new SparseArray<>();
        inactiveTicketTypes = new ArrayList<>();
        inactiveTicketAdapter = new TicketManagerAdapter(this, R.layout.transit_ticket_manager_list_item, inactiveTicketTypes, false);

        // Setup click listeners
        activeTicketList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row carrying a true Boolean under the ticket_expiration tag key is only
                // logged; rows with no such tag or with false open the session screen.
                Boolean res = (Boolean) view.getTag(R.id.ticket_expiration);

                if (res != null && res) {
                    PLog.e(TAG, "Trying to open expired ticket :: " + view.getTag());
                } else {
                    openTicket(view);
                }
            }
        });

        inactiveTicketList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on the inactive list change the selection instead of opening a screen.
                updateCounter(view);
            }
        });

        activeTicketList.setAdapter(activeTicketAdapter);
        inactiveTicketList.setAdapter(inactiveTicketAdapter);

        dialogue = getDefaultIFDialogue();
        purchaseTicketsBar = (RelativeLayout) findViewById(R.id.ticket_manager_bar);

        // With netSelected at 0 this hides the use button and runs the clear bar's hide animation.
        updateUseButton();
        activeWrap.setVisibility(View.GONE);
        inactiveWrap.setVisibility(View.GONE);
        wrap.setOnRefreshListener(this);
    }

    /**
     * Passes the row's default tag, as a string, to the session screen under the "id" extra.
     */
    private void openTicket(View view) {

        String selectedTicketIndex = view.getTag().toString();
        if (selectedTicketIndex != null) {

            PLog.e(TAG, "Opening Session screen for" + selectedTicketIndex);
            Intent i = new Intent(this, IFTransitSessionActivity.class);
            i.putExtra("id", selectedTicketIndex);

            startActivity(i);
        }
    }

    private void updateCounter(View view) {
        // The row's default tag must parse as an int ticket id; any other value ends the tap
        // without a change.
        String idRandom = view.getTag().toString();
        if (idRandom == null) return;
        int id;
        try {
            id = Integer.parseInt(idRandom);
        } catch (Exception e) {
            return;
        }
        // Takes the same lock as loadSessionData. While a rebuilt list still waits in the holder,
        // the map does not match the shown list, so the tap is ignored.
        synchronized (mutex) {
            // Removing the type's old quantity and adding its new one keeps netSelected equal to
            // the sum over all types, whatever useTicket does: a type going from 1 to 2 with a
            // total of 3 gives 3 - 1 + 2 = 4.
            Integer index = inactiveTicketMap.get(id);
            if (index == null || tempInactiveHolder != null) return;
            // Re-fetch data since it may have changed
            TicketType type = inactiveTicketTypes.get(index);

            // Decrease the net counter by the previous choosen quantity
            netSelected -= type.getChoosedQuantity();

            // Update our ticket type
            type.useTicket();

            // Increase the net counter after using it
            netSelected += type.getChoosedQuantity();

            // Update the arraylist
            inactiveTicketTypes.set(index,type);

            // Update the UI
            inactiveTicketAdapter.notifyDataSetChanged();
            // Refreshes the label and count, and shows the clear bar the first time the total
            // becomes non-zero.
            updateUseButton();
        }

    }

    /**
     * With a total of 3 the label becomes the default text plus " (3)". At zero the button is
     * hidden and the clear bar slid away; at any other value the bar slides in only when not
     * already visible, so repeated taps do not restart its animation.
     */
    private void updateUseButton() {
        String existingText = DEFAULT_USE_BUTTON_TEXT;
        if (netSelected == 0) {
            use.setText(existingText);
            disableUseButton();
            hideClearSelection();

        } else {
            String finalText = existingText + " (" + netSelected + ")";
            use.setText(finalText);
            enableUseButton();

            // Prompt user to clear selection
            if (netSelected > 0 && clear.getVisibility() != View.VISIBLE) {
                displayClearSelection();
            }
        }
    }

    private void displayClearSelection() {
        // Stops any view animation still on the bar before it is made visible and slid up from its
        // measured height to 0 over 200 ms.
        clear.clearAnimation();
        clear.setVisibility(View.VISIBLE);
        ObjectAnimator slideOut = ObjectAnimator.ofFloat(clear, "translationY", clear.getMeasuredHeight(), 0);
        slideOut.setDuration(200);
        slideOut.start();
    }

    private void hideClearSelection() {
        // Slides the bar down by its measured height over 200 ms, then checks netSelected again at
        // the end: a selection made during the slide brings the bar back, otherwise it goes GONE.
        // This runs on every update at zero, even when the bar is already hidden.
        ObjectAnimator slideIn = ObjectAnimator.ofFloat(clear, "translationY", 0, clear.getMeasuredHeight());
        slideIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (netSelected > 0) {
                    displayClearSelection();
                } else {
                    clear.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        slideIn.setDuration(200);
        slideIn.start();
    }

    /**
     * Clear selection
     *
     * @param v
     */

    public void clearSelection(View v) {
        // Zeroes the total and every type's selection under the lock, so a tap or a load in
        // progress cannot interleave with the reset; the View argument is not used.
        synchronized (mutex) {
            netSelected = 0;
            TicketType.resetSelection(inactiveTicketTypes);
            inactiveTicketAdapter.notifyDataSetChanged();
            updateUseButton();
            PLog.i(TAG, "Selection cleared");
        }

    }



    /**
     * Takes the Session data object, loops through the sessions and decides whether
     * each session should be listed as Active or Inactive. Once done, it updates the waiting screen
     * and stops the loader.
     */
    private void loadSessionData(final boolean externalCall) {
        // The loader is shown on the calling thread before the worker starts; it is closed in the
        // posted UI update, in handleNoTicketFound, or in the catch below.
        showLoader(StringUtil.getString(R.string.loading));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // True drops the cached session info so getSessions does not return stale
                    // data; every caller in this class passes true.
                    if (externalCall) {
                        Parker.invalidateSessionInfo();
                    }
                    // Called before taking the lock, so UI handlers waiting on the mutex are not
                    // held during the fetch.
                    TransitSession[] sessions = Parker.getSessions();
                    // The maps are refilled here on the worker thread, while the shown lists
                    // change only later on the UI thread; the non-null holders mark that gap.
                    synchronized (mutex) {

                        // Set Session counter to 0
                        netSelected = 0;

                        // Init our active ticket types and map
                        activeTicketMap.clear();
                        tempActiveHolder = new ArrayList<> ();

                        // Init our inactive ticket types and map
                        inactiveTicketMap.clear();
                        tempInactiveHolder = new ArrayList<>();

                        // When no sessions come back, the lists are emptied, both wraps are hidden
                        // and the empty message is shown.
                        if (sessions == null || sessions.length == 0) {
                            handleNoTicketFound();
                            return;
                        }

                        // Run through our sessions and classify them
                        for (TransitSession session : sessions) {

                            // For each session, re-generate our ticket types and maps
                            // Check Session status and list accordingly
                            switch (session.getStatus()) {
                                // INACTIVE sessions go to the selectable list, EXPIRED and ACTIVE
                                // share the active list, and any other status is left out of both.
                                case INACTIVE:
                                    classifySessions(session, tempInactiveHolder, inactiveTicketMap);
                                    break;
                                case EXPIRED:
                                case ACTIVE:
                                    classifySessions(session, tempActiveHolder, activeTicketMap);
                                    break;
                                default:
                                    break;
                            }
                        }



                        // Move this to the UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs after the worker has released the lock, so it takes it
                                // again; if another load started meanwhile, the holders may
                                // already belong to that newer load.
                                synchronized (mutex) {
                                    noTicketsMessage.setVisibility(View.GONE);
                                    purchaseTicketsBar.setVisibility(View.GONE);

                                    // Update the ui
                                    // Clear our active tickets and re-add. This avoids modifying the same reference from wherever its being used.
                                    // The holder is null if an update posted earlier has already
                                    // used it and reset it. The lists then already hold the newest data.
                                    if (tempActiveHolder != null) {
                                        activeTicketTypes.clear();
                                        activeTicketTypes.addAll(tempActiveHolder);
                                    }
                                    activeTicketAdapter.notifyDataSetChanged();
                                    // Each section is shown only when its list has at least one
                                    // row.
                                    activeWrap.setVisibility(activeTicketTypes.size() > 0 ? View.VISIBLE : View.GONE);

                                    // Update inactive tickets list
                                    // Clear our inactive tickets and re-add. This avoids modifying the same reference from wherever its being used.
                                    if (tempInactiveHolder != null) {
                                        inactiveTicketTypes.clear();
                                        inactiveTicketTypes.addAll(tempInactiveHolder);
                                    }
                                    inactiveTicketAdapter.notifyDataSetChanged();
                                    inactiveWrap.setVisibility(inactiveTicketTypes.size() > 0 ? View.VISIBLE : View.GONE);

                                    // Reset our temp vars
                                    tempActiveHolder = null;
                                    tempInactiveHolder = null;

                                    // updateUseButton now sees the netSelected reset to 0 at the
                                    // start of the load, so every reload hides the use button and
                                    // drops the visible count.
                                    cancelLoader();
                                    updateUseButton();
                                    LandingPage.showLandingTip(IFTransitTicketManagerActivity.this);
                                }
                            }
                        });
                    }


                } catch (Exception e) {
                    // Any exception, including a bad ticket id from classifySessions, ends here:
                    // it is logged and the loader closed, and the shown lists are not touched.
                    PLog.e(TAG, "Error while loading Session data : " + e.getMessage());
                    cancelLoader();
                }
            }
        }).start();
    }

    /**
     * Groups sessions by the id of their first ticket. Each session needs at least one ticket with
     * a numeric id. Otherwise the exception stops the whole load; it is logged and the loader closed.
     */
    private void classifySessions(TransitSession session, ArrayList<TicketType> tType, SparseArray<Integer> tTypeMap) {
        // Two sessions whose first ticket id is "17" in an empty list: the first creates a type,
        // maps 17 to index 0 and appends it; the second finds index 0 and adds its session to that
        // same type.
        Ticket ticket = session.getTickets()[0];
        // Sessions are grouped by ticket ID
        int ticketId = Integer.parseInt(ticket.getId());
        Integer index = tTypeMap.get(ticketId);
        TicketType type;
        if (index == null) {
            type = new TicketType(session.getFareId(), session.getFareName(), ticket);
            type.addTicket(session);
            // The index is stored before the add, so it equals the position the new type takes in
            // the list.
            tTypeMap.put(ticketId, tType.size());
            tType.add(type);
        } else {
            type = tType.get(index);
            type.addTicket(session);
            tType.set(index,type);
        }
    }

    /**
     * Posted to the UI thread: the lists are emptied and adapters refreshed under the lock, then
     * both sections are hidden, the empty message shown and the purchase bar slid in.
     */
    private void handleNoTicketFound() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                        cancelLoader();
                        synchronized (mutex) {
                            activeTicketTypes.clear();
                            inactiveTicketTypes.clear();
                            activeTicketAdapter.notifyDataSetChanged();
                            inactiveTicketAdapter.notifyDataSetChanged();
                            updateUseButton();
                        }
                        activeWrap.setVisibility(View.GONE);
                        inactiveWrap.setVisibility(View.GONE);
                        noTicketsMessage.setVisibility(View.VISIBLE);
                        PLog.e(TAG, "No tickets found!!");
                        displayTicketManagerBar();
            }
        });
    }

    /**
     * Slides the bar up from its measured height to 0 over 750 ms with ease in and out; with a
     * measured height of 0, as before the first layout, it appears without motion.
     */
    private void displayTicketManagerBar() {
        // Reveal our purchase ticket bar
        purchaseTicketsBar.setVisibility(View.VISIBLE);
        ObjectAnimator buttonSlideIn = ObjectAnimator.ofFloat(purchaseTicketsBar, "translationY", purchaseTicketsBar.getMeasuredHeight(), 0);
        buttonSlideIn.setDuration(750);
        Log.i("Ticket bar height",Float.toString(purchaseTicketsBar.getMeasuredHeight()));
        buttonSlideIn.setInterpolator(new AccelerateDecelerateInterpolator());
        buttonSlideIn.start();

    }

    /**
     * Visibility is changed only when it differs, for both enable and disable.
     */
    private void enableUseButton() {
        if (use.getVisibility() != View.VISIBLE) use.setVisibility(View.VISIBLE);
    }

    private void disableUseButton() {
        if (use.getVisibility() == View.VISIBLE) use.setVisibility(View.GONE);
    }

    /**
     * Shows a dialogue with selected tickets and then starts their sessions
     */
    public void showDialogue() {
        // The three collections are recreated on each press and filled from every inactive type
        // with a quantity above zero.
        choosenTickets = new JSONArray();

        choosenAndEligible = new ArrayList<>();

        choosenAndIneligible = new ArrayList<>();

        for (TicketType type : inactiveTicketTypes) {
            if (type.getChoosedQuantity() > 0) {
                // add this ticket to our choosen tickets array
                addTicketToArray(type);

            }
        }

        // Ineligible types are reported first; with nothing chosen at all, neither dialog opens
        // and the press does nothing.
        if (choosenAndIneligible.size() > 0) {
            showUsageRestriction();
        } else if (choosenAndEligible.size() > 0){
            showConfirmDialogue();
        }

    }

    /**
     * Reuses the confirm template to list the ineligible types with the post message hidden; OK
     * opens the confirm dialog when eligible types remain, otherwise it dismisses the dialog.
     */
    public void showUsageRestriction() {
        // Get any internal layout elements so they can be localized
        RelativeLayout template = (RelativeLayout) View.inflate(this,R.layout.transit_ticket_manager_confirm_template, null);
        TextView preMessage = (TextView) template.findViewById(R.id.preMsg);
        ListView ticketList = (ListView) template.findViewById(R.id.list);
        TextView postMessage = (TextView) template.findViewById(R.id.postMsg);
        Button okButton = (Button) template.findViewById(R.id.okButton);

        // Localize the contents
        preMessage.setText(StringUtil.getString(R.string.transit_tickets_not_allowed_message));
        TicketManagerRestrictionAdapter adapter = new TicketManagerRestrictionAdapter(this, R.layout.transit_ticket_manager_restricted_ticket_item, choosenAndIneligible);
        ticketList.setAdapter(adapter);
        postMessage.setText("");
        postMessage.setVisibility(View.GONE);
        okButton.setText(StringUtil.getString(R.string.transit_ok_button_text));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (choosenAndEligible.size() > 0) {
                    showConfirmDialogue();
                } else {
                    dialogue.dismiss();
                }

            }
        });

        dialogue.newDialogue(StringUtil.getString(R.string.transit_tickets_not_allowed_title), template, 0);
    }

    /**
     * Lists the eligible types in the confirm template; OK dismisses the dialog and then calls
     * startRides.
     */
    public void showConfirmDialogue() {
        // Get any internal layout elements so they can be localized
        RelativeLayout template = (RelativeLayout) View.inflate(this,R.layout.transit_ticket_manager_confirm_template, null);
        TextView preMessage = (TextView) template.findViewById(R.id.preMsg);
        ListView ticketList = (ListView) template.findViewById(R.id.list);
        TextView postMessage = (TextView) template.findViewById(R.id.postMsg);
        Button okButton = (Button) template.findViewById(R.id.okButton);

        // Localize the contents
        preMessage.setText(StringUtil.getString(R.string.info_first_ticket_wallet_confirm_msg));
        TicketManagerConfirmAdapter adapter = new TicketManagerConfirmAdapter(this, R.layout.transit_ticket_manager_list_item, choosenAndEligible);
        ticketList.setAdapter(adapter);
        postMessage.setText(StringUtil.getString(R.string.info_first_ticket_wallet_confirm_warning));
        okButton.setText(StringUtil.getString(R.string.info_first_ticket_wallet_confirm_button));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogue.dismiss();
                startRides();
            }
        });

        dialogue.newDialogue(StringUtil.getString(R.string.info_first_ticket_wallet_confirm_title), template, 0);
    }

    private void startRides() {
        // With no eligible sessions chosen, no request is sent and no loader is shown.
        if (choosenTickets.length() == 0) return;
        // Fetch user location, if available
        getLastKnownLocation();

        // Show a loading indicator
        showLoader(StringUtil.getString(R.string.transit_start_session));
        PLog.i(TAG, "Requesting to activate :: " + choosenTickets.toString());
        // Made the JSON object essentially final so that we can access it in the runnable
        final JSONObject reqJSON = new JSONObject();

        try {
            reqJSON.put("tickets", choosenTickets);
            reqJSON.put("phonedetailjson", ViewUtils.getPhoneDetails());
        } catch (Exception e) {
            PLog.e(TAG, "startRides : error while creating req json");
        }

        // Create a new thread to start rides
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> postdata = new HashMap<>();
                // The server receives one form field "jsonParams" holding the text of {"tickets":
                // [...], "phonedetailjson": ...}, sent with the stored session key; the response
                // is parsed on this same worker thread.
                postdata.put("jsonParams", reqJSON.toString());
                APIResponse apiResponse = API.callApiFunction("startdelayedriding", postdata, ApplicationSettings.getSessionKey(getApplicationContext()));
                parseServerResponse(apiResponse);
            }
        }).start();
    }

    /**
     * Success only when "status" equals an Integer 200, since equals compares the boxed value; any
     * other status, a missing key or a null response goes to handleErrors, and the error code is
     * only logged.
     */
    private void parseServerResponse(APIResponse apiResponse) {
        JSONObject responseJSON = apiResponse.response;
        try {
            if (responseJSON.get("status").equals(200)) {
                handleSuccess();
            } else {
                PLog.i(TAG, "error code received: " + Integer.parseInt(responseJSON.get("errorcode").toString()));
                handleErrors();
            }
        } catch (Exception e) {
            handleErrors();
        }
    }

    /**
     * Runs on the worker thread: analytics events are sent here, and the screen changes are posted
     * to the UI thread. The quantity sent is netSelected, the total chosen.
     */
    private void handleSuccess() {
        // Analytics event
        Bundle eventData = new Bundle();
        eventData.putLong("quantity", netSelected);
        sendEvent(StringUtil.getString(R.string.fa_event_type_delayed_session), eventData);

        //Firebase analytics event
        try {
            // One ticket_activated event per sent session, carrying its fare_name; a JSON error
            // stops the remaining events but not the navigation below.
            for (int i=0; i < this.choosenTickets.length() ; i++){
                Bundle bundle = new Bundle();
                bundle.putString("fareName", this.choosenTickets.getJSONObject(i).getString("fare_name"));
                FirebaseAnalytics.getInstance(this).logEvent("ticket_activated", bundle);
            }
        } catch ( Exception e) {
            PLog.e("Crashlytics event sending error :" + e.getMessage());
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Cancel our loader
                cancelLoader();

                // Update the purchases to ride counter for this session
                InfoFirstMenuItem ifMenuItem = InfoFirstMenuItems.itemMap.get("ticketManager");
                if (ifMenuItem != null) {
                    // The stored inactive count is lowered by the tickets sent. For example, 5
                    // inactive with 2 sent gives 3.
                    int updateValue = Parker.getInactiveSessionCount();
                    updateValue -= choosenTickets.length();
                    Parker.setInactiveSessionCount(updateValue);
                    ifMenuItem.setCount(updateValue);
                    if (getMenu() != null) {
                        getMenu().reload(IFTransitTicketManagerActivity.this);
                    }
                }

                // Cached session info is dropped before leaving; FLAG_ACTIVITY_CLEAR_TOP brings an
                // existing session screen to the top and clears activities above it instead of
                // stacking a new one.
                Parker.invalidateSessionInfo();
                // Navigate to the session screen
                Intent i = new Intent(IFTransitTicketManagerActivity.this, IFTransitSessionActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });
    }

    private void handleErrors() {
        showError(ERROR_TECHNICAL);
    }

    /**
     * For an eligible type, sessions 0 to quantity - 1 are added as JSON objects, so a quantity of
     * 2 adds sessions 0 and 1. Eligibility is judged from the type's sample ticket alone and
     * applies to the whole type; a session whose fields fail to go in is logged and skipped.
     */
    private boolean addTicketToArray(TicketType type) {
        boolean eligible = type.getSampleTicket().canBeUsedNow();
        if (eligible) {
            for (int i=0;i< type.getChoosedQuantity(); i++) {
                TransitSession session = type.getTicketSession(i);
                JSONObject json = new JSONObject();
                try {
                    json.put("ticketspurchase_id",session.getTicketPurchaseId());
                    json.put("ticketspurchase_ptticket_id",session.getTicketPurchasePTTicketId());
                    json.put("fare_id",session.getFareId());
                    json.put("fare_name", session.getFareName());

                    choosenTickets.put(json);
                } catch (Exception e) {
                    PLog.e(TAG, "Error while adding tickets : " + e.getMessage());
                }
            }
            choosenAndEligible.add(type);
            return true;

        } else {
            choosenAndIneligible.add(type);
            return false;
        }

    }



    @Override
    public void onRefresh() {
        // The swipe spinner stops at once; the loader shown by loadSessionData marks progress
        // instead.
        wrap.setRefreshing(false);
        loadSessionData(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from the session screen shows fresh lists; when
        // logged out, onReceiveSessionKey starts the load later.
        if (isLoggedIn()) {
            // The user is logged in, load ticket data
            loadSessionData(true);

        } else {
            //We have not logged in yet
            PLog.i("Ticket Manager Activity", "Waiting to obtain session key");
            // Handled by Activity listener on receiving session key
        }
    }

    @Override
    protected void onReceiveSessionKey(APIResponse response) {
        // Closes any loader still open before loadSessionData shows its own.
        cancelLoader();
        loadSessionData(true);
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
        // Do nothing
    }

    @Override
    public void onCartIconClicked() {
        // Nothing here yet
    }

    @Override
    public void onButtonClicked() {
        // The bottom "use now" button opens the selection dialogs.
        showDialogue();
    }

    public void goToSelectFare(View v) {
        // Navigate to the select a fare page
        Intent selectFareIntent = new Intent(this,IFSelectFareActivity.class);
        startActivity(selectFareIntent);
        // When this activity is the landing page it stays open beneath the fare screen; otherwise
        // it is finished.
        if (!isLandingPage()) finish();
    }

    @Override
    public void onInvalidate() {
        super.onInvalidate();
        // Only the active list is redrawn here, with the data it already holds, under the same
        // lock the loader uses.
        synchronized (mutex) {
            if (activeTicketAdapter != null) {
                activeTicketAdapter.notifyDataSetChanged();
            }
        }

    }
}

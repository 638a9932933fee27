/*
 * Shows the stored parker's eligibilities in three lists (active, enrolled and available) and lets
 * the user enroll in one or activate one. loadData fetches both eligibility lists on a worker
 * thread, splits and filters them into the three list fields, then hands off to initEligibilityUI
 * on the UI thread. initEligibilityUI binds each list to a TicketEligibilityAdapter or shows that
 * section's empty marker. Tapping an available row opens an enrollment form that submits through
 * enroll, and tapping an enrolled row calls setDeafult. A successful enroll or activation calls
 * loadData again, so the three lists are rebuilt from fresh server data rather than edited in
 * place.
 */
package com.branevia.mobile.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.branevia.mobile.R;
import com.branevia.mobile.adapters.TicketEligibilityAdapter;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.PTEligibility;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Fares;
import com.branevia.mobile.utils.ui.ViewUtils;
import com.branevia.mobile.views.SpinnerButton;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IFEligibilityActivity extends IFActivity implements IFActivity.Navigation {

    /**
     * hasEligibility wraps all three list sections, and noEligibility is shown instead when every
     * list is empty; each load makes at most one of them visible.
     */
    private View hasEligibility, noEligibility;
    private ListView activeList, enrolledList, availableList;
    /**
     * Filled on the worker thread in loadData and read on the UI thread afterwards. Each stays
     * null until its response yields data, and the adapters are built directly over these lists.
     */
    private List<PTEligibility> activeDeals, enrolledDeals, availableDeals;

    private TicketEligibilityAdapter activeAdapter, enrolledAdapter, availableAdapter;

    /**
     * Shared dialogue host: getIdentifier shows the enrollment form in it and enroll dismisses it
     * on success.
     */
    private IFDialogue dialogue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if_transit_eligibility);
        initUI(STYLE_BACK_AND_BOTTOMBAR_MENU_ONLY, IFToolBox.getString(this, R.string.eligibility_title), null, true, this);
        setAppearance("slideAnimation");
        initComponents();
    }

    /**
     * Looks up the views, wires row clicks and starts the first load; findViewById needs the
     * layout set by onCreate, so this must run after setContentView.
     */
    public void initComponents(){

        hasEligibility = findViewById(R.id.eligibilityWrap);
        noEligibility = findViewById(R.id.no_eligibility_found);

        activeList = (ListView) findViewById(R.id.activeEligibilityList);
        enrolledList = (ListView) findViewById(R.id.enrolledEligibilityList);
        availableList = (ListView) findViewById(R.id.availableEligibilityList);

        // Click Handlers

        enrolledList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                // Enrolled rows are offered for activation, available rows for enrollment; the
                // active list gets no click listener at all.
                offerToActivate(clickedView);
            }
        });

        availableList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                offerToEnroll(clickedView);
            }
        });

        // Fetched once here and reused by every enrollment form opened later.
        dialogue = getDefaultIFDialogue();
        loadData();

    }

    /**
     * Clears the three list fields and hides both result views before fetching, so a reload never
     * shows stale lists. The loader stays up until initEligibilityUI runs or setDeafult's own
     * completion cancels it.
     */
    private void loadData(){

        hasEligibility.setVisibility(View.GONE);
        noEligibility.setVisibility(View.GONE);

        activeDeals = null;
        enrolledDeals = null;
        availableDeals = null;

        showLoader(StringUtil.getString(R.string.loading) + "...");

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Appending "" turns the stored operator id into the String the API calls take.
                String parkerId = ApplicationSettings.getParkerId(IFEligibilityActivity.this);
                String operatorId = ApplicationSettings.getOperatorId(IFEligibilityActivity.this) + "";
                String sessionKey = ApplicationSettings.getSessionKey(IFEligibilityActivity.this);

                // Both requests run back to back on this worker thread; the call with false
                // supplies the enrolled list and the one with true the available list.
                APIResponse enrolledResponse = API.getEligibilities(parkerId, operatorId, sessionKey, false);
                APIResponse availableResponse = API.getEligibilities(parkerId, operatorId, sessionKey, true);

                Gson gson = new Gson();
                List<String> verificationIds = new ArrayList<>();
                // The TypeToken keeps the generic element type, so Gson builds PTEligibility
                // objects instead of plain maps.
                Type listType = new TypeToken<List<PTEligibility>>(){
                }.getType();

                // A null response, or a missing or empty "data" array, leaves enrolledDeals and
                // activeDeals null.
                if(enrolledResponse.response != null){
                    JSONArray jsonArray = enrolledResponse.response.optJSONArray("data");

                    if(jsonArray != null && jsonArray.length() > 0){
                        enrolledDeals = gson.fromJson(jsonArray.toString(), listType);

                        // Every enrolled deal's verification id is recorded to filter the
                        // available list later. Deals flagged default go to activeDeals and are
                        // then removed from enrolledDeals with removeAll, which matches by equals.
                        // Example: enrolled A (default), B, C gives activeDeals [A] and
                        // enrolledDeals [B, C], with all three ids recorded.
                        activeDeals = new ArrayList<>();

                        for(PTEligibility deal : enrolledDeals){
                            verificationIds.add(deal.getVerificationId());
                            if(deal.isDefault()){
                                activeDeals.add(deal);
                            }
                        }

                        if(activeDeals.size() > 0){
                            enrolledDeals.removeAll(activeDeals);
                        }
                    }
                }

                // With exactly one enrolled deal and none active, that deal is made the default at
                // once, and the available list is never parsed; setDeafult then finishes the
                // screen through its own reload or initEligibilityUI. Example: enrolled [B] alone
                // leads here, while enrolled [A default, B] leaves active [A] and enrolled [B] and
                // goes on to the available list.
                if((enrolledDeals != null && enrolledDeals.size() == 1) && (activeDeals != null && activeDeals.size() == 0)){
                    setDeafult(enrolledDeals.get(0));
                    return;
                }else if(availableResponse.response != null){
                    JSONArray jsonArray = availableResponse.response.optJSONArray("data");

                    if(jsonArray!=null && jsonArray.length() > 0){
                        ArrayList<PTEligibility> ret = gson.fromJson(jsonArray.toString(), listType);
                        availableDeals = new ArrayList<>();

                        // Available entries whose verification id matches an enrolled deal are
                        // dropped, so a deal never appears in both sections; with no recorded ids
                        // every entry is kept. Example: available [B, D] with recorded ids for A,
                        // B, C yields [D].
                        if(verificationIds.size() > 0) {
                            for (PTEligibility deal : ret) {
                                if (!verificationIds.contains(deal.getVerificationId())) {
                                    availableDeals.add(deal);
                                }
                            }
                        }else{
                            if(ret != null && ret.size() > 0)
                                availableDeals.addAll(ret);
                        }
                    }
                }

                // Adapters and visibility must change on the UI thread, so the render step is
                // posted there once all three lists are settled.
                IFEligibilityActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initEligibilityUI();
                    }
                });
            }
        }).start();
    }

    /**
     * Renders the three sections from the list fields; a section counts as present only when its
     * list is non-null and non-empty. setDeafult also calls this as its failure fallback, where it
     * redraws whatever lists the last load produced. The loader is cancelled in both branches.
     */
    private void initEligibilityUI(){

        boolean hasAvailableDeals = (availableDeals != null && availableDeals.size() > 0 );
        boolean hasEnrolledDeals = (enrolledDeals != null && enrolledDeals.size() > 0 );
        boolean hasActiveDeals = (activeDeals != null && activeDeals.size() > 0 );

        if(hasAvailableDeals || hasEnrolledDeals || hasActiveDeals){

            initActiveDeals(hasActiveDeals);
            initEnrolledDeals(hasEnrolledDeals);
            initAvailableDeals(hasAvailableDeals);

            hasEligibility.setVisibility(View.VISIBLE);
        }else{
            noEligibility.setVisibility(View.VISIBLE);
        }

        cancelLoader();
    }

    /**
     * Binds a new adapter over the list and hides the "no items" marker, or hides the list and
     * shows the marker. The three init methods differ only in view ids, list and STATUS value.
     */
    private void initActiveDeals(boolean hasActiveDeals){

        RelativeLayout activeWrap = (RelativeLayout) hasEligibility.findViewById(R.id.activeWrap);
        View noItems = activeWrap.findViewById(R.id.noitems_active);

        if(hasActiveDeals) {
            activeAdapter = new TicketEligibilityAdapter(this, R.layout.transit_eligibility_list_item, activeDeals, TicketEligibilityAdapter.STATUS.ACTIVE);
            activeList.setAdapter(activeAdapter);
            noItems.setVisibility(View.GONE);
            activeList.setVisibility(View.VISIBLE);
        } else {
            noItems.setVisibility(View.VISIBLE);
            activeList.setVisibility(View.GONE);
        }
    }

    private void initEnrolledDeals(boolean hasEnrolledDeals){

        RelativeLayout enrollWrap = (RelativeLayout) hasEligibility.findViewById(R.id.enrollWrap);
        View noItems = enrollWrap.findViewById(R.id.noitems_enroll);

        if(hasEnrolledDeals) {
            // A fresh adapter is created on every render because loadData replaces the list
            // objects rather than updating them.
            enrolledAdapter = new TicketEligibilityAdapter(this, R.layout.transit_eligibility_list_item, enrolledDeals, TicketEligibilityAdapter.STATUS.ENROLLED);
            enrolledList.setAdapter(enrolledAdapter);
            noItems.setVisibility(View.GONE);
            enrolledList.setVisibility(View.VISIBLE);
        } else {
            noItems.setVisibility(View.VISIBLE);
            enrolledList.setVisibility(View.GONE);
        }
    }

    private void initAvailableDeals(boolean hasAvailableDeals){

        RelativeLayout availableWrap = (RelativeLayout) hasEligibility.findViewById(R.id.availableWrap);
        View noItems = availableWrap.findViewById(R.id.noitems_available);

        if(hasAvailableDeals) {
            availableAdapter = new TicketEligibilityAdapter(this, R.layout.transit_eligibility_list_item, availableDeals, TicketEligibilityAdapter.STATUS.AVAILABLE);
            availableList.setAdapter(availableAdapter);
            noItems.setVisibility(View.GONE);
            availableList.setVisibility(View.VISIBLE);
        } else {
            noItems.setVisibility(View.VISIBLE);
            availableList.setVisibility(View.GONE);
        }
    }

    /**
     * The clicked row's tag is expected to carry its PTEligibility; rows with no tag do nothing.
     */
    public void offerToEnroll(View v) {

        if(v.getTag() != null){
            getIdentifier((PTEligibility) v.getTag());
        }
    }

    /**
     * Uses the same tag contract as offerToEnroll but sends the deal straight to setDeafult, with
     * no confirmation step.
     */
    public void offerToActivate(View v) {

        if(v.getTag() != null){
            setDeafult((PTEligibility) v.getTag());
        }
    }

    /**
     * Builds the enrollment form in code: the deal's sign-up instructions, an identifier input and
     * a SpinnerButton, stacked in a vertical LinearLayout inside a RelativeLayout. The local
     * RelativeLayout shadows the dialogue field, which is why the last line reaches the host
     * through this.dialogue.
     */
    private void getIdentifier(final PTEligibility eligibility) {

        String title = IFToolBox.getString(this, R.string.eligibility_enroll_title);

        RelativeLayout dialogue = new RelativeLayout(this);
        final int margin = IFToolBox.getPX(this, 8);

        int verticalPadding = IFToolBox.getPX(this, 10);

        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(0, verticalPadding, 0, verticalPadding);

        LinearLayout.LayoutParams componentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        componentParams.setMargins(0, margin, 0, margin);

        TextView enrollmentText = new TextView(this);

        enrollmentText.setTypeface(ViewUtils.getDefaultTypeFace(this));
        TextViewCompat.setTextAppearance(enrollmentText, R.style.info_first_dialogue_labels);

        enrollmentText.setText(eligibility.getSignUpInstructions());

        wrap.addView(enrollmentText, componentParams);

        final EditText code = IFActivity.buildEditText(this);
        code.setHint(IFToolBox.getString(this, R.string.eligibility_enroll_label));
        wrap.addView(code, componentParams);

        final SpinnerButton submit = new SpinnerButton(this);
        submit.setBaseText(StringUtil.getString(R.string.eligibility_find_button_title));
        submit.setSpinText(StringUtil.getString(R.string.loading) + "...");
        // The deal rides on the button's tag, so the click handler reads it back from the clicked
        // view.
        submit.setTag(eligibility);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String identifier = code.getText().toString();
                PTEligibility toEnroll = (PTEligibility) v.getTag();

                // The input is trimmed before both the emptiness check and the request, so
                // whitespace-only input shows the error and " abc " is sent as "abc".
                if(identifier.trim().length() > 0 && toEnroll != null){
                    ViewUtils.hideSoftKeyboard(IFEligibilityActivity.this);
                    enroll(code, submit, toEnroll, identifier.trim());
                }else{
                    code.setError(StringUtil.getString(R.string.eligibility_input_error_title));
                    code.requestFocus();
                }
            }
        });

        // Fixed button height from IFToolBox.getPX(this, 48), unlike the wrap-content instructions
        // and input.
        LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, IFToolBox.getPX(this, 48));
        submitParams.setMargins(0, margin, 0, margin);
        wrap.addView(submit, submitParams);

        LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        wrapParams.setMargins(0, margin, 0, margin);

        dialogue.addView(wrap, wrapParams);

        this.dialogue.newDialogue(title, dialogue, 0);
    }

    /**
     * Sends the identifier with the deal's verification id through API.getAssociates on a worker
     * thread while the button spins. The server's "status" field decides the outcome and is read
     * with a default of -1, so a missing status counts as failure. Any status other than 200 keeps
     * the form open and marks the input; 200 closes it, shows a success toast and reloads all
     * lists; a null response shows the generic API error.
     */
    private void enroll(final EditText code, final SpinnerButton submitButton, final PTEligibility enrollment, final String identifier){
        submitButton.startSpinner(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                String parkerId = ApplicationSettings.getParkerId(IFEligibilityActivity.this);
                String sessionKey = ApplicationSettings.getSessionKey(IFEligibilityActivity.this);

                JSONObject response = API.getAssociates(parkerId, identifier, enrollment.getVerificationId(), sessionKey).response;

                if(response != null){
                    int responseCode = response.optInt("status", -1);
                    if(responseCode != 200){
                        IFEligibilityActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                submitButton.stopSpinning();
                                code.setError(StringUtil.getString( R.string.eligibility_enrollment_failure_title));
                            }
                        });
                    }else{
                        IFEligibilityActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                submitButton.stopSpinning();
                                // Here dialogue is the IFDialogue field, so this closes the form
                                // opened by getIdentifier.
                                dialogue.dismiss();

                                PToaster.makeToast(IFEligibilityActivity.this,(ViewGroup)getWindow().getDecorView(),
                                        StringUtil.getString(R.string.eligibility_enroll_success_title),
                                        PToaster.ToastType.SUCCESS);

                                loadData();
                            }
                        });
                    }
                }else{
                    IFEligibilityActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            submitButton.stopSpinning();
                            showError(ERROR_API);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Makes the given deal the default through API.setDefaultDeal, keyed by the deal's identifier
     * rather than its verification id. On a failed status or a null response it redraws the
     * existing lists with initEligibilityUI, which also cancels the loader, and reports the error.
     * On success it cancels the loader, clears the Fares cache and reloads, so the new default
     * shows only after the lists are fetched again.
     */
    private void setDeafult(final PTEligibility eligibility){

        showLoader(StringUtil.getString(R.string.loading) + "...");

        new Thread(new Runnable() {
            @Override
            public void run() {

                String identifier = eligibility.getIdentifier();

                JSONObject response = API.setDefaultDeal(ApplicationSettings.getParkerId(IFEligibilityActivity.this),
                        ApplicationSettings.getOperatorId(IFEligibilityActivity.this) + "",
                        identifier,
                        ApplicationSettings.getSessionKey(IFEligibilityActivity.this)).response;

                if(response != null){
                    // Same status handling as enroll: a missing "status" becomes -1 and counts as
                    // failure.
                    int responseCode = response.optInt("status", -1);
                    if(responseCode != 200){
                        IFEligibilityActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initEligibilityUI();
                                PToaster.makeToast(IFEligibilityActivity.this, (ViewGroup)getWindow().getDecorView(),
                                        StringUtil.getString(R.string.eligibility_activation_failure_message),
                                        PToaster.ToastType.ERROR);

                            }
                        });
                    }else{
                        IFEligibilityActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cancelLoader();

                                PToaster.makeToast(IFEligibilityActivity.this, (ViewGroup)getWindow().getDecorView(),
                                        StringUtil.getString(R.string.eligibility_activation_success_message),
                                        PToaster.ToastType.SUCCESS);

                                // Cached fare data is dropped after the default changes and before
                                // the reload.
                                Fares.invalidateCache();
                                loadData();
                            }
                        });
                    }
                }else{
                    IFEligibilityActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initEligibilityUI();
                            showError(ERROR_API);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Only defers to the superclass; the lists are not refreshed on resume.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Back from the toolbar or system navigation leaves the screen via safeFinish.
     */
    @Override
    public void navigateBack(){
        safeFinish();
    }

    @Override
    public void onBackIconClicked() {
        navigateBack();
    }

    /**
     * Cart, menu and button callbacks are required by IFActivity.Navigation but do nothing here.
     */
    @Override
    public void onCartIconClicked() {

    }

    @Override
    public void onMenuIconClicked() {

    }

    @Override
    public void onButtonClicked() {

    }
}

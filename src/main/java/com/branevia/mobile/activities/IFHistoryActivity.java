/*
 * Shows the user's history as a paged, searchable list and emails a receipt for the row the user
 * has expanded. initComponents wires the views and two adapters, one over parkerHistoryList and
 * one over filteredList, then fetchHistory loads the first page on a worker thread. parseResponse
 * appends each page on the UI thread and calls updateList, which rebuilds the filtered view from
 * the current search text. Reaching the end of the list sets loadMore, and the next scroll-state
 * change asks loadMoreHistory for the following window. A tap expands a row and makes it
 * currentExpandedObject, which emailReceipt uses; if no email address is stored, one is first
 * collected in a dialog and saved through updateAccountInfo.
 */
package com.branevia.mobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.google.gson.Gson;
import com.branevia.mobile.R;
import com.branevia.mobile.adapters.IFHistoryListAdapter;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.interfaces.InfoFirstIndeterminateBar;
import com.branevia.mobile.models.ParkerHistory;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IFHistoryActivity extends IFActivity implements IFActivity.Navigation {
    /**
     * Request code checked in onActivityResult; a RESULT_OK result under this code resumes the
     * receipt flow.
     */
    private static final int UPDATE_REQUEST_CODE = 325;

    private View filterBox;
    private EditText filter;
    private View loaderBox;
    private TextView loadingStatus;
    private InfoFirstIndeterminateBar loadingBar;
    private ListView listView;
    private Gson gson;
    private ArrayList<ParkerHistory> parkerHistoryList;
    private ArrayAdapter<ParkerHistory> listAdapter;
    /**
     * Row that is currently expanded and the target of emailReceipt; the click listener sets it on
     * expand and resets it to null on collapse.
     */
    private ParkerHistory currentExpandedObject;
    private IFDialogue dialogue;
    /**
     * Position of the last tapped row within whichever list was shown at that moment; navigateBack
     * reads it against the list shown now.
     */
    private int currentListPosition;
    private String emailAddress;
    private ArrayList<ParkerHistory> filteredList;
    private ArrayAdapter<ParkerHistory> filterAdapter;
    /**
     * True while listView is bound to filterAdapter, so it tells every method which list and
     * adapter are on screen.
     */
    private boolean isFilterApplied;
    /**
     * Written by onScroll: true when the last visible row reaches the adapter's item count,
     * meaning the user is at the bottom.
     */
    private boolean loadMore;
    /**
     * fetchFrom and fetchUntill form the request window and both move by itemsToFetch per page,
     * e.g. 0/10, then 10/20, then 20/30.
     */
    private int fetchFrom;
    private int fetchUntill;
    private int itemsToFetch;
    /**
     * Set on the UI thread before the worker starts and cleared on the worker after the response
     * is posted, so it blocks overlapping page requests.
     */
    private boolean isLoading;
    /**
     * Cleared once the server signals the end: a short page, an empty page or a 404 after rows
     * were already loaded.
     */
    private boolean hasMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if_history);
        initUI(STYLE_BACK, StringUtil.getString(R.string.transit_rh_window_title), null, true, this);
        initComponents();
        setAppearance("slideAnimation");
    }

    @Override
    public void onBackIconClicked() {
        navigateBack();
    }

    @Override
    public void onCartIconClicked() {
        //no op
    }

    @Override
    public void onMenuIconClicked() {
        //no op
    }

    @Override
    public void onButtonClicked() {
        //no op
    }

    @Override
    public void navigateBack() {
        // Back first collapses the last tapped row if it is still expanded, so only a second press
        // finishes; the size check covers a position that no longer exists in the shown list, e.g.
        // after the filter narrowed it.
        ArrayList<ParkerHistory> shownList = isFilterApplied ? filteredList : parkerHistoryList;
        if (shownList.size() > currentListPosition){
            ParkerHistory object = shownList.get(currentListPosition);
            if (object.isExpanded()){
                object.setExpanded(false);
                (isFilterApplied ? filterAdapter : listAdapter).notifyDataSetChanged();
            }else{
                safeFinish();
            }
        }else{
            safeFinish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The update flow finished successfully: send the receipt if an address is now known,
        // otherwise ask for one.
        if (requestCode == UPDATE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (ApplicationSettings.getHasEmailAddress(this)){
                    emailReceipt();
                }else{
                    getUserEmail();
                }
            }
        }
    }

    private void initComponents(){
        gson = IFToolBox.newGson();
        parkerHistoryList = new ArrayList<>();
        filteredList = new ArrayList<>();
        dialogue = getDefaultIFDialogue();
        filterBox = findViewById(R.id.filterBox);
        filter = filterBox.findViewById(R.id.filter);
        listView = findViewById(R.id.if_history_list);
        loaderBox = findViewById(R.id.listFooter);
        loadingStatus = loaderBox.findViewById(R.id.loadingStatus);
        loadingBar = loaderBox.findViewById(R.id.loadingBar);
        loadingBar.setPrimaryColor(IFToolBox.getColor(this, R.color.white));
        listView.setOnItemClickListener(listClickListener);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Paging is triggered here rather than in onScroll, so it runs on scroll-state
                // changes instead of on every scroll callback; loadMore holds whatever the last
                // onScroll computed.
                if (loadMore){
                    loadMoreHistory();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: first visible 5, visible 5, total 10 gives 10 >= 10, so the bottom is
                // reached.
                loadMore = (firstVisibleItem + visibleItemCount) >= totalItemCount;
            }
        });
        // Each adapter wraps its own list; updateList swaps listView between them instead of
        // replacing list contents.
        filterAdapter = new IFHistoryListAdapter(this, R.layout.if_history_detail, filteredList);
        listAdapter = new IFHistoryListAdapter(this, R.layout.if_history_detail, parkerHistoryList);
        listView.setAdapter(listAdapter);
        // The first window covers entries 0 to 10 with pages of 10; itemsToFetch is also the
        // threshold parseResponse uses to detect the last page.
        hasMore = true;
        fetchFrom = 0;
        itemsToFetch = 10;
        fetchUntill = 10;
        filter.setHint(StringUtil.getString(R.string.info_first_search_history));
        filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //no op
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //no op
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit of the search text re-filters the loaded rows immediately.
                updateList();
            }
        });

        filter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // These actions only hide the keyboard; returning false leaves the editor's
                // default action handling in place.
                if (actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_DONE){
                    ViewUtils.hideSoftKeyboard(IFHistoryActivity.this);
                }
                return false;
            }
        });
        // The initial load uses the full-screen loader; later pages use the footer bar instead.
        fetchHistory(true);
    }

    private void loadMoreHistory() {
        // Skips when a request is pending or the server has already signalled the end; otherwise
        // it advances the window, e.g. fetchFrom 0 to 10 and fetchUntill 10 to 20.
        if (!isLoading && hasMore){
            fetchFrom += itemsToFetch;
            fetchUntill += itemsToFetch;
            fetchHistory(false);
        }
    }

    /**
     * Loads one page on a worker thread. isLoading is set before that thread starts, so the check
     * here blocks a new page while the previous request is pending.
     */
    private void fetchHistory(final boolean initial) {
        // This return does not undo a window advance, but loadMoreHistory already checks isLoading
        // before advancing.
        if (isLoading)
            return;
        if (initial){
            showLoader(StringUtil.getString(R.string.loading) + "...");
        }else{
            loadingBar.start();
        }
        loadingStatus.setText(StringUtil.getString(R.string.loading) + "...");
        isLoading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker reads fetchFrom and fetchUntill as they stand when it runs, together
                // with the stored parker id and session key.
                APIResponse response = API.getHistory(fetchFrom, 5, fetchUntill,
                        ApplicationSettings.getParkerId(IFHistoryActivity.this),
                        ApplicationSettings.getSessionKey(IFHistoryActivity.this), true);
                // parseResponse only posts to the UI thread, so isLoading is cleared once the
                // request returns, possibly before the page has been added.
                parseResponse(response);
                isLoading = false;
            }
        }).start();
    }

    private void parseResponse(final APIResponse response) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both loaders are cleared first so every outcome below, success or error, leaves
                // no spinner running.
                cancelLoader();
                loadingBar.dismiss();
                JSONObject obj = response.response;
                if (obj != null){
                    try{
                        int code = obj.getInt("status");
                        if (code == 200){
                            JSONArray array = obj.getJSONArray("data");
                            // An empty first page means the user has no history at all, so the
                            // list UI is replaced by the empty view.
                            if (array.length() == 0 && parkerHistoryList.size() == 0){
                                hasMore = false;
                                onNoHistory();
                                return;
                            }else if (array.length() < itemsToFetch){
                                hasMore = false;
                                loadingStatus.setVisibility(View.GONE);
                            }
                            listView.setVisibility(View.VISIBLE);
                            filterBox.setVisibility(View.VISIBLE);
                            loaderBox.setVisibility(View.VISIBLE);
                            loadingStatus.setText(StringUtil.getString(R.string.info_first_history_scroll_hint));
                            // Gson maps the JSON array straight to ParkerHistory objects, which
                            // are appended in server order.
                            ParkerHistory[] page = gson.fromJson(array.toString(), ParkerHistory[].class);
                            parkerHistoryList.addAll(Arrays.asList(page));
                            // Re-running the current filter lets new rows appear in the filtered
                            // view as well as the full one.
                            updateList();
                            PLog.i("loaded: " + array.length() + " | total: " + parkerHistoryList.size());
                        }else if (code == 404){
                            // A 404 after rows were loaded means paging went past the end; with no
                            // rows it means there is no history.
                            if (parkerHistoryList.size() > 0){
                                hasMore = false;
                                loadingStatus.setVisibility(View.GONE);
                            }else{
                                onNoHistory();
                            }
                        }else {
                            // Any other status, a missing key or malformed data hides the list and
                            // shows the API error.
                            listView.setVisibility(View.GONE);
                            showError(ERROR_API);
                        }
                    }catch (JSONException e){
                        listView.setVisibility(View.GONE);
                        e.printStackTrace();
                        showError(ERROR_API);
                    }
                }else{
                    showError(ERROR_API);
                }
            }
        });
    }

    private void onNoHistory() {
        // Hides the search box, list and footer and shows the no-history view in their place.
        filterBox.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        loaderBox.setVisibility(View.GONE);
        findViewById(R.id.no_parker_history).setVisibility(View.VISIBLE);
    }

    public void onEmailReceiptClick(View view) {
        // Acts on currentExpandedObject; when no address is stored, the address is collected and
        // saved first and the receipt is sent afterwards.
        if (Boolean.valueOf(ApplicationSettings.getHasEmailAddress(this))){
            emailReceipt();
        }else{
            getUserEmail();
        }
    }

    private void emailReceipt() {
        showLoader(StringUtil.getString(R.string.ph_emailing_receipt));
        new Thread(new Runnable() {
            @Override
            public void run() {
                APIResponse response;
                // Non-transit entries use the parking receipt endpoint; transit entries call the
                // generic API function with the entry id as entryid.
                if (!currentExpandedObject.isTransit()){
                    response = API.sendParkingReceipt(currentExpandedObject.getId(),
                            ApplicationSettings.getSessionKey(IFHistoryActivity.this));
                }else{
                    HashMap<String, String> params = new HashMap<>();
                    params.put("entryid", currentExpandedObject.getId());
                    response = API.callApiFunction("sendridingreceipt", params,
                            ApplicationSettings.getSessionKey(IFHistoryActivity.this));
                }
                parseEmailReceiptResponse(response);
            }
        }).start();
    }

    /**
     * On status 200 the toast names the address the server reports; otherwise errorcode 706 shows
     * the invalid-email warning and any other code a generic one.
     */
    protected void parseEmailReceiptResponse(APIResponse response) {
        cancelLoader();
        JSONObject obj = response.response;
        if (obj != null){
            try{
                int code = obj.getInt("status");
                if (code == 200){
                    String email = obj.getString("email");
                    PToaster.makeToast(IFHistoryActivity.this,
                            (ViewGroup) getWindow().getDecorView(),
                            StringUtil.getString(R.string.ph_receipt_sent_message, email,
                                    StringUtil.getString(R.string.company_name)),
                            PToaster.ToastType.SUCCESS);
                }else{
                    int errorCode = obj.getInt("errorcode");
                    if (errorCode == 706){
                        PToaster.makeToast(this,
                                (ViewGroup) getWindow().getDecorView(),
                                StringUtil.getString(R.string.ph_email_error_invalid),
                                PToaster.ToastType.WARNING);
                    }else{
                        PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(),
                                StringUtil.getString(R.string.ph_email_error_message),
                                PToaster.ToastType.WARNING);
                    }
                }
            }catch (JSONException e){
                // A missing status, email or errorcode key raises JSONException and ends in the
                // API error.
                showError(ERROR_API);
            }
        }else{
            showError(ERROR_API);
        }
    }


    private void updateList(){
        // The search is lowercased and trimmed, and each field is lowercased too, so matching is a
        // case-insensitive substring test.
        String search  = filter.getText().toString().toLowerCase().trim();
        // Cleared before the branch, so an empty search also empties filteredList while the full
        // adapter is restored.
        filteredList.clear();
        if (search.length() == 0){
            if (isFilterApplied){
                listView.setAdapter(listAdapter);
                isFilterApplied = false;
            }else{
                listAdapter.notifyDataSetChanged();
            }
        }else{
            // Fields are tried in order: zone name, fare name, then id; continue ensures a row
            // matching several fields is added once, e.g. "a1" matches id "A12".
            for (ParkerHistory obj : parkerHistoryList){
                String title = obj.getZoneName();
                if (title != null && title.toLowerCase().contains(search)){
                    filteredList.add(obj);
                    continue;
                }
                title = obj.getFareName();
                if (title != null && title.toLowerCase().contains(search)){
                    filteredList.add(obj);
                    continue;
                }
                title = obj.getId();
                if (title != null && title.toLowerCase().contains(search)){
                    filteredList.add(obj);
                }
            }
            // A narrow filter may match few rows; if the user is already at the bottom and more
            // pages exist, the next page is requested so it can be searched too.
            if (hasMore && loadMore){
                loadMoreHistory();
            }
            // The first non-empty search swaps in filterAdapter; later searches only notify it.
            if (isFilterApplied){
                filterAdapter.notifyDataSetChanged();
            }else{
                isFilterApplied = true;
                listView.setAdapter(filterAdapter);
            }
        }
    }

    private void getUserEmail() {
        String title = StringUtil.getString(R.string.ph_no_email_title);
        RelativeLayout mainLayout = new RelativeLayout(this);
        // Margins and padding are given in dp and converted to pixels before use.
        int margin = IFToolBox.getPX(this, 8);
        int padding = IFToolBox.getPX(this, 10);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, padding, 0, padding);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, margin, 0, margin);
        TextView message = new TextView(this);
        message.setTypeface(ViewUtils.getDefaultTypeFace(this));
        TextViewCompat.setTextAppearance(message, R.style.info_first_dialogue_labels);
        message.setText(StringUtil.getString(R.string.ph_no_email_message));
        content.addView(message, params);
        final EditText email = buildEditText(this);
        content.addView(email, params);
        Button submit = buildButton(this, BUTTON_THEMED);
        submit.setText(StringUtil.getString(R.string.pfw_update));
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The raw text is stored in emailAddress; the empty test uses the trimmed value,
                // while the format test checks the untrimmed string.
                emailAddress = email.getText().toString();
                if ("".equals(emailAddress.trim())){
                    email.setError(StringUtil.getString(R.string.evw_empty_email));
                    email.requestFocus();
                }else if (!isEmailSemanticValid()){
                    email.setError(StringUtil.getString(R.string.evw_invalid_format_title));
                    email.requestFocus();
                } else{
                    // The dialog closes only after both checks pass, then the address is saved
                    // before any receipt is sent.
                    dialogue.dismiss();
                    updateEmail();
                }
            }
        });
        content.addView(submit, params);
        mainLayout.addView(content, params);
        dialogue.newDialogue(title, mainLayout, 0);
    }

    private boolean isEmailSemanticValid(){
        // matches() requires the whole string to fit Android's EMAIL_ADDRESS pattern, not just a
        // part of it.
        return Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
    }

    private void updateEmail() {
        showLoader(StringUtil.getString(R.string.pfw_saving));
        final HashMap<String, String> params = new HashMap<>();
        // The address is sent with the session key and the verification key as account-update
        // parameters.
        params.put("emailaddress", emailAddress);
        params.put("sessionKey", ApplicationSettings.getSessionKey(this));
        params.put("ppverifiedparker", ApplicationSettings.getVerificationKey(this));
        new Thread(new Runnable() {
            @Override
            public void run() {
                APIResponse response = API.updateAccountInfo(params);
                // parseUpdateEmail runs on this worker thread and posts its UI work itself.
                parseUpdateEmail(response);
            }
        }).start();
    }

    /**
     * On status 200 the stored flag is set and the receipt is sent on the UI thread; every other
     * outcome goes through onError.
     */
    private void parseUpdateEmail(final APIResponse response) {
        JSONObject obj = response.response;
        if (obj != null){
            try{
                int code = obj.getInt("status");
                if (code == 200){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ApplicationSettings.setHasEmailAddress(IFHistoryActivity.this, true);
                            emailReceipt();
                        }
                    });
                }else{
                    onError();
                }
            }catch (Exception e){
                PLog.e("Email update Stucked @ " + e.getMessage());
                onError();
            }
        }else{
            onError();
        }
    }

    private void onError() {
        // Posts to the UI thread because it is reached from the worker thread in parseUpdateEmail.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelLoader();
                showError(ERROR_API);
            }
        });
    }


    /**
     * Toggles expansion so that at most one row stays expanded: tapping another row collapses the
     * previous one first.
     */
    private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes into whichever list is shown, so the same number can mean
            // different rows with and without a filter.
            currentListPosition = position;
            ParkerHistory selected;
            if (isFilterApplied){
                selected = filteredList.get(currentListPosition);
            }else{
                selected = parkerHistoryList.get(currentListPosition);
            }
            boolean refreshContent = true;
            if (currentExpandedObject != null && currentExpandedObject != selected){
                currentExpandedObject.setExpanded(false);
            }
            // Tapping the expanded row collapses it and clears the receipt target; no scroll is
            // needed then.
            if (selected.isExpanded()){
                refreshContent = false;
                currentExpandedObject = null;
                selected.setExpanded(false);
            }else{
                selected.setExpanded(true);
                currentExpandedObject = selected;
            }
            if (isFilterApplied){
                filterAdapter.notifyDataSetChanged();
            }else{
                listAdapter.notifyDataSetChanged();
            }
            // A newly expanded row is scrolled to the top so its details are in view.
            if (refreshContent){
                listView.setSelection(position);
            }

        }
    };

}

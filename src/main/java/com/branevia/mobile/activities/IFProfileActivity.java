/*
 * Shows and edits the signed-in user's profile: name, phone, email and mailing address. On
 * creation the views are bound, and one background thread fetches states and countries (each only
 * if the operator profile shows that field), then account info, in that order. Each parse method
 * pushes its view changes back through runOnUiThread. Once account data is applied, ProfileSection
 * groups hide fields the profile turns off and flag required empty ones. Saving validates each
 * section, builds a parameter map from the widgets and posts it on another thread; picking a
 * country reloads its states, and only the newest states request is applied.
 */
package com.branevia.mobile.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.branevia.mobile.R;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.i18n.PPTextView;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PCountry;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.PState;
import com.branevia.mobile.utils.Parker;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own Navigation handler: the bottom toolbar button saves and the back icon leaves
 * through safeFinish, while the other toolbar callbacks do nothing.
 */
public class IFProfileActivity extends IFActivity implements IFActivity.Navigation {

	/**
	 * Set from the country spinner's selection listener and used to request that country's states;
	 * reset to the previous ISO when a states request fails.
	 */
	private String currentCountryISO;
	/**
	 * Captured from the spinner's touch listener before the user picks a new country, so a failed
	 * states request can roll the selection back to it.
	 */
	private String previousCountryISO;
    private PCountry previousCountryObject;

    private PPTextView userId;
	private EditText firstNameTextBox;
	private EditText lastNameTextBox;
	private EditText phoneTextBox;
	private EditText emailAddressTextBox;

	private EditText mailingAddrStreetTextBox;
	private EditText mailingAddr2TextBox;
	private EditText mailingAddrCityTextBox;
	private Spinner mailingAddrStateSpinner;
	private EditText mailingAddrZipTextBox;
	private Spinner countrySpinner;
	
	private StateAdapter stateAdapter;
	private ArrayList<PState> states;
	private CountryAdapter countryAdapter;
		
	private Typeface font;

	private OperatorSettings operatorSettings;
	
	/**
	 * "none" marks that the account has no saved state abbreviation; parseStatesResponse then
	 * falls back to the operator's default state.
	 */
	private String savedStateAbbr = "none";

	/**
	 * Incremented on each country change by populateStateSpinner; worker threads compare their
	 * captured id with it, and volatile makes the latest value visible to them.
	 */
	private volatile int statesRequestId;
	private final Object statesLock = new Object();

    private OperatorSettings.Profile profile;

    /**
     * Filled by initProfileSections only after account info is applied; until then it is empty, so
     * saveData has no sections to validate.
     */
    ArrayList<ProfileSection> profileSections = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if_profile);
        initUI(STYLE_BACK, IFToolBox.getString(this,R.string.pfa_title), IFToolBox.getString(this,R.string.pfa_save), true, this);
        // Must follow setContentView, because it looks up every field view by id.
        initComponents();
        setAppearance("slideAnimation");
    }


    @Override
    public void onButtonClicked() {}

    @Override
    public void onBottomButtonClicked() { saveData(); }

    @Override
    public void onCartIconClicked() {}

    @Override
    public void onBackIconClicked() { navigateBack(); }

    @Override
    public void onMenuIconClicked() {}

    @Override
    public void navigateBack() { safeFinish(); }

    /**
     * Takes a View so it can serve as a click handler; it calls finish directly rather than going
     * through safeFinish.
     */
    public void onBackButtonClick(View v)
	{
		finish();
	}

    /**
     * Creates a list of container/label pairs which we can perform operations on
     * which includes showing or hiding either the container or the label or both
     * depending on the configuration values we get from the profile
     */
    private void initProfileSections()
    {
        // Keys are the operator profile's field ids and also the parameter names saveData sends.
        // The ProfileSection constructors apply visibility and required marks right away, so this
        // must run after the profile is loaded and the fields hold the account values.
        HashMap<String, View> userFields = new HashMap<String, View>();
        userFields.put("firstname", firstNameTextBox);
        userFields.put("lastname", lastNameTextBox);
        userFields.put("phonenumber", phoneTextBox);
        userFields.put("emailaddress", emailAddressTextBox);

        HashMap<String, View> addressFields = new HashMap<>();
        addressFields.put("paddress", mailingAddrStreetTextBox);
        addressFields.put("paddress2", mailingAddr2TextBox);
        addressFields.put("paddresscity", mailingAddrCityTextBox);
        addressFields.put("paddresszip", mailingAddrZipTextBox);
        addressFields.put("paddressstateabbreviation", mailingAddrStateSpinner);
        addressFields.put("paddresscountry", countrySpinner);

        profileSections.add(new ProfileSection(R.id.user_info_header, R.id.user_info_views, userFields));
        profileSections.add(new ProfileSection(R.id.addr_info_header, R.id.user_address_fields, addressFields));

    }

    /**
     * Groups a header label, the container holding its fields, and a map from profile field id to
     * widget, so visibility and validation can be applied per block.
     */
    private class ProfileSection
    {
        int labelId;
        int fieldContainerId;
        HashMap<String, View> fields;

        public ProfileSection(int labelId, int fieldContainerId, HashMap<String, View> fields) {
            this.labelId = labelId;
            this.fieldContainerId = fieldContainerId;
            this.fields = fields;
            // Applies visibility in the constructor, so the outer profile must already be set when
            // a section is built.
            setFieldProperties();
        }

        public int getLabelId() {
            return labelId;
        }

        public void setLabelId(int labelId) {
            this.labelId = labelId;
        }


        public HashMap<String, View> getFields() {
            return fields;
        }

        /**
         * Hides each field whose id the profile does not show and flags empty required text boxes;
         * spinners are never flagged. It only ever makes the header and container VISIBLE, so if
         * every child is hidden they keep whatever visibility they already had.
         */
        public void setFieldProperties()
        {
            for (Map.Entry<String, View> entry: this.getFields().entrySet())
            {
                View field = entry.getValue();
                String fieldId = entry.getKey();

                if (!profile.show(fieldId))
                {
                    field.setVisibility(View.GONE);
                }

                if (profile.requires(fieldId) && field instanceof EditText)
                {
                    EditText editText = (EditText)field;
                    // The check is on untrimmed text, so a value of "  " is not flagged here, but
                    // checkRequiredFields trims it to "" and rejects it on save.
                    if (editText.getText().toString().equals(""))
                        editText.setError(StringUtil.getString(R.string.required));
                }
            }
            // The visibility test looks at the container's direct children, not at the mapped
            // fields themselves.
            ViewGroup container = (ViewGroup) findViewById(this.fieldContainerId);

            if (!allInvisible(container))
            {
                findViewById(this.labelId).setVisibility(View.VISIBLE);
                findViewById(this.fieldContainerId).setVisibility(View.VISIBLE);
            }
        }

        /**
         * Runs every check on every text field without stopping early, so several problems can be
         * shown at once; the result is false if any check fails. Spinners are skipped. For email
         * and phone the format is checked only when the field is shown and non-blank, and blank
         * values are left to the required check below.
         */
        public boolean checkRequiredFields()
        {
            boolean valid = true;

            for (Map.Entry<String, View> entry: this.getFields().entrySet()) {
                View field = entry.getValue();
                String fieldId = entry.getKey();

                if (field instanceof EditText)
                {
                    EditText editText = (EditText)field;
                    String value = editText.getText().toString().trim();

                    if ("emailaddress".equals(fieldId) && profile.show(fieldId))
                    {
                        // A blank email is refused when the settings flag says the account already
                        // has one, which stops a save from clearing an existing address.
                        if (ApplicationSettings.getHasEmailAddress(IFProfileActivity.this) && "".equals(value))
                        {
                            editText.requestFocus();
                            // Clears any inline error so that the toast alone reports the problem;
                            // the required check further down may set an inline error again.
                            editText.setError(null);
                            PToaster.makeToast(IFProfileActivity.this, (ViewGroup) getWindow().getDecorView(),
                                    StringUtil.getString(R.string.info_first_profile_email_remove_warn), PToaster.ToastType.ERROR);
                            valid = false;
                        }
                        else if (!"".equals(value) && !Patterns.EMAIL_ADDRESS.matcher(value).matches())
                        {
                            editText.requestFocus();
                            editText.setError(null);
                            PToaster.makeToast(IFProfileActivity.this, (ViewGroup) getWindow().getDecorView(),
                                    StringUtil.getString(R.string.evw_invalid_format_title), PToaster.ToastType.ERROR);
                            valid = false;
                        }
                    }

                    if ("phonenumber".equals(fieldId) && profile.show(fieldId))
                    {
                        // Example: "abc" fails Patterns.PHONE and blocks the save, while an empty
                        // value skips this check entirely.
                        if (!"".equals(value) && !Patterns.PHONE.matcher(value).matches())
                        {
                            editText.requestFocus();
                            editText.setError(null);
                            PToaster.makeToast(IFProfileActivity.this, (ViewGroup) getWindow().getDecorView(),
                                    StringUtil.getString(R.string.mvw_phonenumber_error_title), PToaster.ToastType.ERROR);
                            valid = false;
                        }
                    }

                    if (profile.requires(fieldId) && "".equals(value))
                    {
                        editText.setError(StringUtil.getString(R.string.required));
                        valid = false;
                    }
                }
            }
            return valid;
        }

        /**
         * Returns true for a container with no children as well, since the loop never finds a
         * visible child.
         */
        private boolean allInvisible(ViewGroup container) {

            for (int i = 0; i < container.getChildCount(); i++) {
                if (container.getChildAt(i).getVisibility() == View.VISIBLE) return false;
            }
            return true;
        }
    }

	private void initComponents()
	{
		firstNameTextBox = ((EditText) findViewById(R.id.first_name));
		lastNameTextBox = ((EditText) findViewById(R.id.last_name));
		phoneTextBox = ((EditText) findViewById(R.id.ifp_phone));
		emailAddressTextBox = ((EditText) findViewById(R.id.ifp_email));
		
		mailingAddrStreetTextBox = ((EditText) findViewById(R.id.ifp_address1));
		mailingAddr2TextBox = ((EditText) findViewById(R.id.ifp_address2));
		mailingAddrCityTextBox = ((EditText) findViewById(R.id.ifp_city));
		mailingAddrStateSpinner = (Spinner) findViewById(R.id.ifp_state);
		mailingAddrZipTextBox = ((EditText) findViewById(R.id.ifp_zip));
		countrySpinner = (Spinner) findViewById(R.id.ifp_country);

		userId = (PPTextView) findViewById(R.id.user_id_value);
		
		// Appends the parker id to the text the view already has, so it appears after any existing
		// label text.
		userId.setText(userId.getText() + ApplicationSettings.getParkerId(this));		
		
		// Set hints for text fields
		firstNameTextBox.setHint(StringUtil.getString(R.string.first_name));
		lastNameTextBox.setHint(StringUtil.getString(R.string.last_name));
		phoneTextBox.setHint(StringUtil.getString(R.string.pfw_phone));
		emailAddressTextBox.setHint(StringUtil.getString(R.string.pfw_email));

		userId.setAccessibilityDelegate(IFToolBox.getNumberCorrectAccessibilityDelegate());

        operatorSettings = IFToolBox.getOperatorSettings(this);
        // Must be assigned before populate starts its thread, because both that thread and
        // ProfileSection read it.
        profile = operatorSettings.profile;

		populate();
	}

	/**
	 * All three requests run one after another on a single worker thread. Countries are loaded
	 * before the account, so countryAdapter exists when setCountrySpinner runs. Runnables posted
	 * with runOnUiThread run in the order they are posted, so the state adapter is created before
	 * the account runnable selects a saved state. The first states request uses the operator's
	 * state-selector country, not the user's.
	 */
	private void populate(){
		new Thread(new Runnable()
		{
			public void run()
			{
                if (profile.show("paddressstateabbreviation"))
                {
                    showLoader(StringUtil.getString("lpnw_fetching_states") + "...");
                    APIResponse response = API.getStates(operatorSettings.getCountriesStateSelector(),
                            ApplicationSettings.getSessionKey(IFProfileActivity.this));
                    parseStatesResponse(response);
                }

                if (profile.show("paddresscountry"))
                {
                    showLoader(StringUtil.getString("ws_get_progress_message") + "...");
                    APIResponse response = API.callApiFunction("getcountries", new HashMap<String, String>(),
                            ApplicationSettings.getSessionKey(IFProfileActivity.this));
                    parseCountriesResponse(response);
                }

                showLoader(StringUtil.getString(R.string.pfw_fetching_details) + "...");
                APIResponse response = API.getAccountInfo(ApplicationSettings.getParkerId(IFProfileActivity.this),
                        ApplicationSettings.getSessionKey(IFProfileActivity.this));
                parseLoadResponse(response);
			}
		}).start();
	}
	
	/**
	 * Runs on the save worker thread. On status 200 it records whether an email is now present,
	 * drops the cached Parker profile and finishes. If an email-receipt flow is pending, it clears
	 * that flag and returns RESULT_OK to the caller. A non-200 status or unreadable JSON shows an
	 * API error; a null response only hides the loader.
	 */
	private void parseSaveResponse(APIResponse response)
	{
		if (response.response != null)
		{
			try {
				if (response.response.getInt("status") == 200)
				{
					cancelLoader();

					PToaster.makeToast(this, (ViewGroup)getWindow().getDecorView(),
							StringUtil.getString(R.string.pfw_save_success_message), PToaster.ToastType.SUCCESS);

					if(ApplicationSettings.getIsEmailReceiptInProgress(this))
					{
						ApplicationSettings.setIsEmailReceiptInProgress(this, false);
						setResult(RESULT_OK);
					}

                    // set value in application settings
				    if (emailAddressTextBox.length() > 0) {
                        ApplicationSettings.setHasEmailAddress(this, true);
                    }
                    else { ApplicationSettings.setHasEmailAddress(this, false); }

					Parker.invalidateProfileInfo(); //We've just modified user info so we should forget it.
					
					finish();
					
				}
				else {
					cancelLoader();
					showError(ERROR_API);
				}
			} catch (JSONException e) {
				cancelLoader();
				showError(ERROR_API);
			}
		}
		else {
			cancelLoader();
		}
	}
	
	/**
	 * Called on the UI thread whenever a country is selected. Example: picking country A takes id
	 * 1, then picking B before A answers takes id 2; when A's response arrives, 1 no longer equals
	 * 2, so it is dropped and only B's states are shown.
	 */
	private void populateStateSpinner(final String countryISO){
		showLoader(StringUtil.getString("lpnw_fetching_states") + "...");
		final int requestId = ++statesRequestId;
		new Thread(new Runnable()
		{
			public void run()
			{
				APIResponse response = API.getStates(countryISO, ApplicationSettings.getSessionKey(IFProfileActivity.this));
				// Holding the lock while comparing ids and parsing means only one states response
				// is applied at a time.
				synchronized (statesLock) {
					if (requestId == statesRequestId) {
						parseStatesResponse(response);
					}
				}
			}
		}).start();		
	}
	
	/**
	 * On status 200, turns the data's stateabbreviation array into PState items. The first call
	 * builds the adapter on the UI thread and later calls refill that same adapter in place. It
	 * then selects the saved abbreviation, else the operator default, else the first row. Any
	 * other status alerts the user and restores the previous country.
	 */
	private void parseStatesResponse(APIResponse response)
	{
    	if (response.response != null)
        {
            try {
                if (response.response.getInt("status") == 200)
                {
                	cancelLoader();

                    JSONObject res = response.response.getJSONObject("data");
                    JSONArray stateArray = res.optJSONArray("stateabbreviation");

                    // The fresh list is handed to the adapter only when it is first created; later
                    // calls copy its items into the existing adapter.
                    states = new ArrayList<PState>();
    				for (int i = 0; i < stateArray.length(); i++)
    				{
    					states.add(new PState(stateArray.getString(i)));
    				}

					if (stateAdapter == null) {
                        final Context profileActivity = this;
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								stateAdapter = new StateAdapter(profileActivity, R.layout.transit_spinner_row,
										R.id.spinnerRow, states);
								stateAdapter.setDropDownViewResource(R.layout.dropdown_row);
								mailingAddrStateSpinner.setAdapter(stateAdapter);
							}
						});
					}
					else
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								stateAdapter.clear();
								stateAdapter.addAll(states);
								stateAdapter.notifyDataSetChanged();
								mailingAddrStateSpinner.setSelection(0);
							}
						});

					}

					// Set the state for the saved abbreviation
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							if(!savedStateAbbr.equals("none"))
								mailingAddrStateSpinner.setSelection(Math.max(0, stateAdapter.getPosition(savedStateAbbr)));
							else {
								// The operator's default state is used only when the account has
								// no saved state; if the default is absent, row 0 is chosen.
								int pos = stateAdapter.getPosition(operatorSettings.getDefaultState());
								if (pos > -1) {
                                    mailingAddrStateSpinner.setSelection(pos);
                                }
								else {
                                    mailingAddrStateSpinner.setSelection(0);
                                }
							}
						}
					});
				}
                else
                {
                	cancelLoader();
					ViewUtils.alert(this, StringUtil.getString("lpnw_states_error_title"), StringUtil.getString("lpnw_states_error_message"));
					currentCountryISO=previousCountryISO;
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							if (countryAdapter != null && previousCountryObject != null) {
								// Moving the spinner back to a different position fires the
								// item-selected listener, which requests the previous country's
								// states again.
								countrySpinner.setSelection(countryAdapter.getPosition(previousCountryObject.getName()));
							}
						}
					});
                }
            } catch (JSONException e) {
            	cancelLoader();
            	showError(ERROR_API);
            }
        }
		else {
			cancelLoader();
			showError(ERROR_API);
		}	
	}

	/**
	 * Spinner adapter over the current state list; each row and drop-down entry shows
	 * PState.getName(), which is the abbreviation string it was built from.
	 */
	private class StateAdapter extends ArrayAdapter<PState> {

		private Context context;
		private ArrayList<PState> values;
		private int resourceId;

		public StateAdapter(Context context, int resource, int textViewResourceId, ArrayList<PState> valuesArray) {
			super(context, resource, textViewResourceId, valuesArray);
			this.context = context;
			this.values = valuesArray;
			this.resourceId = resource;
		}

		@Override
		public int getCount(){
			return values.size();
		}

		@Override
		public PState getItem(int i){
			return values.get(i);
		}

		@Override
		public long getItemId(int i){
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			View rowView = view;

			// reuse views
			if (rowView == null) {
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				rowView = inflater.inflate(resourceId, viewGroup, false);
			}

			TextView spinnerRow = (TextView) rowView.findViewById(R.id.spinnerRow);
			spinnerRow.setTypeface(font);
			spinnerRow.setText(values.get(i).getName());
			return spinnerRow;
		}

		@Override
		public View getDropDownView(int pos, View convertView, ViewGroup parent){
			// Inflates a new row on every call and ignores convertView, so drop-down rows are
			// never reused.
			PPTextView view = (PPTextView) View.inflate(context, R.layout.dropdown_row, null);
			view.setText(values.get(pos).getName());
			return view;
		}

		/**
		 * Overloads ArrayAdapter.getPosition with a String argument and matches by name, returning
		 * -1 when nothing matches.
		 */
		public int getPosition(String name){
			for (int i = 0; i < values.size(); i++) {
				if (values.get(i).getName().equals(name)) {
                    return i;
                }
			}
			return -1;
		}
		
	}

	/**
	 * Array-backed spinner adapter for countries; rows show each country's display name.
	 */
	private class CountryAdapter extends ArrayAdapter<PCountry> {
		private Context context;
		private PCountry[] values;
		private int resourceId;

		public CountryAdapter(Context context, int resource, int textViewResourceId, PCountry[] values) {
			super(context, resource, textViewResourceId, values);
			this.context = context;
			this.values = values;
			this.resourceId = resource;
		}

		@Override
		public int getCount(){
			return values.length;
		}

		@Override
		public PCountry getItem(int i){
			return values[i];
		}

		@Override
		public long getItemId(int i){
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			View rowView = view;

			// reuse views
			if (rowView == null) {
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				rowView = inflater.inflate(resourceId, viewGroup, false);
			}
			// set item content in view

			TextView spinnerRow = (TextView) rowView.findViewById(R.id.spinnerRow);
			spinnerRow.setTypeface(font);
			spinnerRow.setText(values[i].getName());

			return spinnerRow;
		}

		@Override
		public View getDropDownView(int pos, View convertView, ViewGroup parent){
			PPTextView view = (PPTextView) View.inflate(context, R.layout.dropdown_row, null);
			view.setText(values[pos].getName());

			return view;
		}

		/**
		 * Matches by display name, so it has to be passed the renamed "United States" rather than
		 * the API's original name.
		 */
		public int getPosition(String value){
			for(int i=0; i<values.length; i++) {
                if (values[i].getName().equals(value)) {
                    return i;
                }
            }
			return -1;
		}
		
	}

	/**
	 * On status 200, builds a PCountry for each element of the data array and installs the
	 * adapter. It also adds a touch listener that records the current country before a change, and
	 * a selection listener that loads the new country's states. A non-200 status goes to
	 * handleSpinnerFailure; JSON errors and a null response show an API error.
	 */
	private void parseCountriesResponse(APIResponse response)
 	{
 		if (response.response != null)
         {
             try {
                 if (response.response.getInt("status") == 200)
                 {
                 	cancelLoader();

                    JSONArray countryArray = response.response.getJSONArray("data");
                    PCountry[] countriesArray = new PCountry[countryArray.length()];
 				
 					for (int i = 0; i < countryArray.length(); i++)
 					{
 						countriesArray[i] = new PCountry((JSONObject)countryArray.get(i));
                        // The long official name is replaced with the shorter one, so getPosition
                        // lookups by name have to use "United States".
                        if (countriesArray[i].getName().equals("United States of America")) {
                            countriesArray[i].setName("United States");
                        }
 					}
					countryAdapter = new CountryAdapter(this,
							R.layout.transit_spinner_row,
							R.id.spinnerRow, countriesArray);
					countryAdapter.setDropDownViewResource(R.layout.dropdown_row);
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							countrySpinner.setAdapter(countryAdapter);
						}
					});
					countrySpinner.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                        	// Fires on touch, before the drop-down opens, so it captures the
                        	// country still shown; returning false leaves the spinner's normal
                        	// touch handling in place.
                        	previousCountryObject = countryAdapter.getItem(countrySpinner.getSelectedItemPosition());
                        	previousCountryISO = previousCountryObject.getIsoCode();
                            v.performClick();
                            return false;
                        }
                    });
					countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						public void onItemSelected(AdapterView<?> parent, View v,int index, long id){
							currentCountryISO= countryAdapter.getItem(countrySpinner.getSelectedItemPosition()).getIsoCode();
							populateStateSpinner(currentCountryISO);
						}
						public void onNothingSelected(AdapterView<?> parent){
							Log.i("Nothing selected",":[");
						}
					});
					ApplicationSettings.getCountryIsoCode(this);
                 }
                 else
                 {
                 	// The status is read as a string, so a numeric 404 becomes "404" and matches
                 	// the check in handleSpinnerFailure.
                 	handleSpinnerFailure(response.response.getString("status"));
                 }
             } 
             catch (JSONException e)
             {
             	cancelLoader();
             	showError(ERROR_API);
             }    
         }
 		else 
 		{
 			cancelLoader();
 			showError(ERROR_API);
 		}
 	}
	
	/**
	 * Null JSON fields become "", and each field is overwritten only when its value is non-blank.
	 * The phone number is formatted before display. Phone and email are locked when their type id
	 * is "1" or "2". initProfileSections runs last, inside the same UI runnable, so the
	 * required-field marks see the loaded text.
	 */
	private void parseLoadResponse(APIResponse response)
 	{
 		if (response.response != null)
 		{
             try {
                 if (response.response.getInt("status") == 200)
                 {
                 	JSONObject data = response.response.getJSONObject("data");
                 	
                 	final String firstName = data.isNull("firstname") ? "" : data.getString("firstname");
                 	final String lastName = data.isNull("lastname") ? "" : data.getString("lastname");
                 	final String phoneNumber = data.isNull("phonenumber") ? "" : data.getString("phonenumber");
                 	final String emailAddress = data.isNull("emailaddress") ? "" : data.getString("emailaddress");
                 	
                 	final String addrStreet = data.isNull("address") ? "" :  data.getString("address");
                 	final String addr2 = data.isNull("address2") ? "" : data.getString("address2");
                 	
                 	final String addrCity = data.isNull("city") ? "" : data.getString("city");
                 	final String addrState = data.isNull("stateabbreviation") ? "" : data.getString("stateabbreviation");
                 	
                 	final String addrZip  = data.isNull("zipcode") ? "" : data.getString("zipcode");
                 	final String addrCountryIsoCode = data.isNull("country_abbreviation") ? "" : data.getString("country_abbreviation");
                 	
                 	final String emailtype_id  = data.isNull("emailtype_id") ? "" : data.getString("emailtype_id");
                 	final String phonetype_id = data.isNull("phonetype_id") ? "" : data.getString("phonetype_id");
                 	
                 	runOnUiThread(new Runnable()
                	{
                		public void run()
                		{
                			if (firstName.trim().length() > 0) {
                                firstNameTextBox.setText(firstName);
                            }

                    		if (lastName.trim().length() > 0) {
                                lastNameTextBox.setText(lastName);
                            }

                    		if(phoneNumber.trim().length() > 0){
                    			phoneTextBox.setText(ViewUtils.formatPhoneNumber(phoneNumber));
                    			// Disable the input field if the type is 1 or 2.
                    			if(phonetype_id.equals("1") || phonetype_id.equals("2")){
                                    disableInput(phoneTextBox);
                                    // With the phone box disabled, focus moves from the last name
                                    // straight to the email field.
                                    lastNameTextBox.setNextFocusDownId(R.id.ifp_email);
                    			}
                    		}

                    		if(emailAddress.trim().length() > 0){
                                // Keeps the saved email flag in step with the server, since
                                // checkRequiredFields uses it to refuse clearing an existing
                                // email.
                                ApplicationSettings.setHasEmailAddress(IFProfileActivity.this, true);
                                ApplicationSettings.setEmail(IFProfileActivity.this, emailAddress);
                    			emailAddressTextBox.setText(emailAddress);
                    			// Disable the input field if the type is 1 or 2.

                    			if(emailtype_id.equals("1") || emailtype_id.equals("2")){
                    				disableInput(emailAddressTextBox);
                                }
                    		}
                    		else {
                                ApplicationSettings.setHasEmailAddress(IFProfileActivity.this, false);
                            }

                    		if (addrStreet.trim().length() > 0) {
                                mailingAddrStreetTextBox.setText(addrStreet);
                            }

                    		if (addr2.trim().length() > 0) {
                                mailingAddr2TextBox.setText(addr2);
                            }

                    		if (addrCity.trim().length() > 0) {
                                mailingAddrCityTextBox.setText(addrCity);
                            }

                    		if (addrState.trim().length() > 0)
                    		{
                    			// Stored even when the state adapter is not ready yet, so a later
                    			// parseStatesResponse can still select it.
                    			savedStateAbbr = addrState;
                    			if(savedStateAbbr !=null && stateAdapter !=null) {
                                    mailingAddrStateSpinner.setSelection(stateAdapter.getPosition(addrState));
                                }
                    		}
                    		else
                    		{
                    			savedStateAbbr= "none";
                    			mailingAddrStateSpinner.setSelection(0);
                    		}

                    		if (addrZip.trim().length() > 0) {
                                mailingAddrZipTextBox.setText(addrZip);
                            }

                    		if (addrCountryIsoCode.trim().length() > 0){
                    			Log.i("COUNTRY ISO CODE", addrCountryIsoCode);
                    			// Matches by ISO code, not by name, so the "United States" rename
                    			// does not affect it.
                    			setCountrySpinner(addrCountryIsoCode);
                    		}
                    		
                    		cancelLoader();

                            initProfileSections();
                		}
                	});
                 	
                 }
                 else
                 {
                 	cancelLoader();
                 	showError(ERROR_API);
                 }
             } 
             catch (JSONException e) 
             {
             	cancelLoader();
				showError(ERROR_API);
             }
         }
 		else {
			cancelLoader();
			showError(ERROR_API);
		}
 		// Runs on the load thread after the UI runnable is posted, so it may log the flag before
 		// that runnable updates it.
 		PLog.i("has emailaddress flag = " + ApplicationSettings.getHasEmailAddress(this));
 	}

	/**
	 * Compares ISO codes without regard to case and selects the first match. It does nothing if
	 * the country adapter is not built yet or no code matches.
	 */
	private void setCountrySpinner(String isoCode)
	{
		if (isoCode != null && countryAdapter != null)
		{
			for (final PCountry country : countryAdapter.values)
			{
				if (isoCode.equalsIgnoreCase(country.getIsoCode()))
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							// Passing a PCountry calls ArrayAdapter's own getPosition(T), not the
							// String overload, so the lookup is by object rather than by name.
							countrySpinner.setSelection(countryAdapter.getPosition(country));
						}
					});
					break;
				}
			}
		}
	}

    /**
     * Besides disabling the view, it switches the text to the disabled colour so the locked value
     * is visibly read-only.
     */
    private void disableInput(TextView view) {
        view.setEnabled(false);
        view.setTextColor(ContextCompat.getColor(this, R.color.disabled));
    }

    /**
     * Hides the loader on the UI thread; only a "404" status produces an alert, and every other
     * status fails without a message.
     */
    private void handleSpinnerFailure(String status)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				cancelLoader();
			}
		});

		if (status.equals("404")) {
			ViewUtils.alert(this, StringUtil.getString(R.string.ws_not_found_title), StringUtil.getString(R.string.ws_not_found_message));
		}
	}

    /**
     * Stops at the first section that fails, so errors in later sections are not shown until the
     * earlier one passes. Country and state are sent only when the profile shows them, otherwise
     * as "". Fields hidden by the profile are still sent with whatever text they hold. The session
     * and verification keys travel in the same map.
     */
    private void saveData(){
        final String country;

        for (ProfileSection section: profileSections)
        {
            if (!section.checkRequiredFields())
            {
                return;
            }
        }

		if (profile.show("paddresscountry") && countryAdapter != null
				&& countrySpinner.getSelectedItemPosition() >= 0)
		{
			country = countryAdapter.getItem(countrySpinner.getSelectedItemPosition()).getIsoCode();
		}
		else {
            country = "";
        }

        final String paddressstateabbreviation;

        if (profile.show("paddressstateabbreviation"))
        {
            // getSelectedItem is null when the state list is empty or no adapter is set; an empty
            // abbreviation is sent then.
            PState selectedItem = (PState) mailingAddrStateSpinner.getSelectedItem();
            paddressstateabbreviation = selectedItem != null ? selectedItem.getName() : "";
        }
        else {
            paddressstateabbreviation = "";
        }

		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("firstname", firstNameTextBox.getText().toString());
		params.put("lastname", lastNameTextBox.getText().toString());
		params.put("phonenumber", phoneTextBox.getText().toString());
		params.put("emailaddress", emailAddressTextBox.getText().toString());

		params.put("paddress", mailingAddrStreetTextBox.getText().toString());
		params.put("paddress2", mailingAddr2TextBox.getText().toString());
		params.put("paddresscity", mailingAddrCityTextBox.getText().toString());
		params.put("paddressstateabbreviation", paddressstateabbreviation);
		params.put("paddresscountry", country);
		params.put("paddresszip", mailingAddrZipTextBox.getText().toString());

		params.put("sessionKey", ApplicationSettings.getSessionKey(this));
		params.put("ppverifiedparker", ApplicationSettings.getVerificationKey(this));

		showLoader(StringUtil.getString(R.string.pfw_saving) + "...");
		
		// The network call runs off the UI thread, and parseSaveResponse runs on this worker
		// thread too.
		new Thread(new Runnable()
		{
			public void run()
			{
				APIResponse response = API.updateAccountInfo(params);
				parseSaveResponse(response);
			}
		}).start();
    }

	public void onPrivacyClick(View v) {
        // Opens the operator's privacy URL in whatever app handles ACTION_VIEW for it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.operatorSettings.getPrivacyURL()));
        startActivity(intent);
    }
	
	public final static boolean isValidEmail(CharSequence target) {
		// A null target gives false instead of throwing; otherwise it uses the same
		// Patterns.EMAIL_ADDRESS test as checkRequiredFields.
		return target == null ? false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

}

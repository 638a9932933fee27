package com.branevia.mobile.utils;

import android.content.Context;
import android.text.TextUtils;

import com.branevia.mobile.BuildConfig;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.Response;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.Operator;

import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads operator configuration from the server on background threads and reports the result
 * through Callback. A Thread can be started only once, so an instance serves a single init() or
 * checkForSingleOperator() run.
 */
public class WhiteLabel {
    private static final String TAG = "WhiteLabel";
    private boolean hasStrings, hasOperatorSettings;
    private int operatorID;
    private Context context;
    private Callback callback;
    private String sessionKey;
    private boolean appResetRequired;

    public WhiteLabel(Context context, int operatorID, Callback callback) {
        this.context = context;
        this.operatorID = operatorID;
        this.callback = callback;
        // Read once here; the fetch threads use this copy even if the stored key changes later.
        sessionKey = ApplicationSettings.getSessionKey(context);
    }

    private void resetApp() {
        // clean data
        Parker.clear();
        Cart.invalidate();
        Fares.invalidateCache();
        ApplicationSettings.clearAllSettings(context);
        // request App Restart
        if (callback != null)
            callback.onRestartRequired();
    }

    /**
     * Responsible for receiving Server Strings and publishing it to
     * {@link StringUtil}.
     */
    private Thread fetchStrings = new Thread(() -> {
        // The cached version is sent so the server can answer 204 when nothing changed.
        String request_version = ApplicationSettings.getServerStringsVersion(context);
        APIResponse response = API.getServerStrings(operatorID, request_version, sessionKey);

        if (response.response != null) {
            int status = response.response.optInt("status");
            if (status == 200) {
                JSONObject data = response.response.optJSONObject("data");

                // Update version
                String version = data.optString("0_version");
                ApplicationSettings.setServerStringsVersion(context, version);
                // Save full strings
                ApplicationSettings.setServerStrings(context, data.toString());

                // Published only after the new version and strings are stored.
                StringUtil.createServerStrings();
                hasStrings = true;
                PLog.i(TAG, "Strings fetched from server :: " + request_version);
            } else if (status == 204) {
                // 204 keeps the stored strings as usable. Any other status leaves hasStrings
                // false.
                hasStrings = true;
                PLog.i(TAG, "Strings not changed since last fetch :: " + request_version);
            }
        } else {
            // On network failure, strings stored by an earlier run still count as available.
            hasStrings = ApplicationSettings.getServerStrings(context) != null;
            PLog.e(TAG, "Request failed while requesting Server for Strings");
        }
    });

    /**
     * Responsible for receiving Operator Settings from server and storing it
     * in ApplicationSettings.
     */
    private Thread fetchOpSettings = new Thread(() -> {
        APIResponse response = API.getOperatorSettings(String.valueOf(operatorID), sessionKey);
        if (response.response != null) {
            int status = response.response.optInt("status");
            if (status == 200) {
                JSONObject data = response.response.optJSONObject("data");
                ApplicationSettings.setOperatorSettings(context, data.toString());
                ((TransitApplication) context.getApplicationContext()).clearOperatorSettings();
                OperatorSettings settings = IFToolBox.getOperatorSettings(context);
                hasOperatorSettings = true;
                PLog.i(TAG, "Operator Settings fetched from server!");

                // check the locale of the user's device.. if there is no locale set for the application
                // then set the application language to user's device locale
                String inAppLanguage = ApplicationSettings.getInAppLanguageSettingNoDefault(context);
                // Only the language part is compared, e.g. device fr_CA gives "fr".
                Locale locale = Locale.getDefault();
                String deviceLanguage = locale.getLanguage();
                PLog.i(TAG, "Device locale :: " + locale);
                if (TextUtils.isEmpty(inAppLanguage) && !TextUtils.isEmpty(deviceLanguage)) {
                    // Since in app language setting is not set, set the user device locale as app language
                    String[] localesAllowed = settings.getLanguagesEnabled().split(",");
                    for (String lang : localesAllowed) {
                        try {
                            if (deviceLanguage.equals(LocaleUtils.toLocale(lang).getLanguage())) {
                                PLog.i("Whitelabel", "Setting locale to " + lang);
                                // Forcing "0.0" makes fetchStrings, which starts after this thread
                                // joins, request the full set for the new language.
                                ApplicationSettings.setServerStringsVersion(context, "0.0"); // reset version number
                                ApplicationSettings.setInAppLanguageSetting(context, lang);
                                inAppLanguage = lang;
                                break;
                            }
                        } catch (IllegalArgumentException ex) {
                            // not a valid locale, skip it
                        }
                    }
                }
                // If still blank, default to en-US, so we can retrieve strings for this language
                if (TextUtils.isEmpty(inAppLanguage)) {
                    ApplicationSettings.setServerStringsVersion(context, "0.0"); // reset version number
                    ApplicationSettings.setInAppLanguageSetting(context, "en_US");
                }

                // save the country iso in ApplicationSettings
                if (!"".equals(settings.getCountryCode())) {
                    ApplicationSettings.setCountryIsoCode(context, settings.getCountryCode());
                }

                // set encrypted parameter name
                if (!"".equals(settings.getEncryptedParameterParamName())) {
                    ApplicationSettings.setEncryptedParameterParamName(context, settings.getEncryptedParameterParamName());
                }
            } else {
                hasOperatorSettings = false;
                PLog.e(TAG, "Operator Settings fetch failed. Server returned :: " + status);
            }
        } else {
            hasOperatorSettings = false;
            // A failed request blanks the stored settings; a non-200 status leaves them as they
            // were.
            ApplicationSettings.setOperatorSettings(context, "");
            PLog.e(TAG, "Request failed while requesting Server for Operator Settings");
        }
    });

    /**
     * Responsible for receiving whitelabel App Settings from server and store it
     * in ApplicationSettings.
     */
    private Thread fetchWhiteLabel = new Thread(() -> {
        APIResponse response = API.getWhitelabelAppSettings(String.valueOf(operatorID), sessionKey);
        if (response.response != null) {
            int status = response.response.optInt("status");
            if (status == 200) {
                JSONObject data = response.response.optJSONObject("data");

                JSONArray sideMenuLinks = data.optJSONArray("sideMenuLinks");
                // An absent array stores null, replacing any earlier links.
                ApplicationSettings.setSideMenuLinks(context, (sideMenuLinks == null ? null : sideMenuLinks.toString()));
                JSONArray transitDeepLinks = data.optJSONArray("transitMenuLinks");
                ApplicationSettings.setSideMenuDeepLinks(context, (transitDeepLinks == null ? null : transitDeepLinks.toString()));
                PLog.i(TAG, "White Label App settings fetched successfully!");
            } else {
                PLog.e(TAG, "White Label App settings fetch failed. Server returned :: " + status);
            }
        } else {
            PLog.e(TAG, "Request failed while requesting Server for White Label App settings");
        }
    });

    /**
     * Check if the previously saved parker Id is still active.
     * If server returns 404 or 403, or the request fails, app requires to reset
     * since server no longer recognizes the previous parker id.
     * Otherwise, if parker info is present, updates the ApplicationSettings
     * with the server parker state.
     */
    private Thread fetchParkerStatus = new Thread(() -> {
        // Without a saved parker or session key there is nothing to verify, and appResetRequired
        // stays false.
        if (ApplicationSettings.getParkerId(context) == null ||
                ApplicationSettings.getSessionKey(context) == null) return;

        APIResponse response = API.getParkerStatus(
                ApplicationSettings.getParkerId(context),
                sessionKey,
                ApplicationSettings.getVerificationKey(context)
        );

        if (response.response != null) {
            int status = response.response.optInt("status");
            // Only 404 and 403 force a reset; every other status uses "data" when present.
            switch (status) {
                case 404:
                case 403:
                    appResetRequired = true;
                    break;
                default:
                    JSONObject parkerInfo = response.response.optJSONObject("data");
                    if (parkerInfo != null) {
                        // Update Parker Data
                        Parker.update(parkerInfo);
                        // update other stuff
                        ApplicationSettings.setHasEmailAddress(context, parkerInfo.optBoolean("hasemailaddress", false));
                        ApplicationSettings.setSendReminder(context, parkerInfo.optBoolean("sendreminder", false));
                        ApplicationSettings.setHelpNumber(context, parkerInfo.optString("helpnumber", ""));
                    }
            }
        } else {
            // A failed request also forces a reset.
            appResetRequired = true;
        }
    });

    /**
     * Combines the fetch tasks above. Operator Settings are fetched first,
     * then this thread waits for the remaining fetches to finish.
     */
    private Thread fetchAppConfigs = new Thread(() -> {
        try {
            // Cached parker, cart and fare data are dropped before any fetch.
            Parker.clear();
            Cart.invalidate();
            Fares.invalidateCache();

            // Run and joined first: it may set the language and reset the strings version that
            // fetchStrings reads.
            fetchOpSettings.start();
            fetchOpSettings.join();

            // The remaining fetches run in parallel; all are joined before deciding.
            fetchStrings.start();
            fetchWhiteLabel.start();
            fetchParkerStatus.start();

            fetchStrings.join();
            fetchWhiteLabel.join();
            fetchParkerStatus.join();

            // A reset wins over everything else. The white-label result never affects which
            // callback is called.
            if (appResetRequired) {
                resetApp();
            } else {
                // After fetch, verify if we really have data to work with
                if (hasStrings && hasOperatorSettings) {
                    if (callback != null) callback.postFetchAppConfigs();
                } else {
                    if (callback != null) callback.onInsufficientInfo();
                }
            }
        } catch (Exception e) {
            PLog.e("Error while fetching App Configurations :: " + e.getMessage());
            if (callback != null) {
                callback.onInsufficientInfo();
            }
        }
    });


    private Thread checkForSingleOperators = new Thread(() -> {
        // Non-regional builds do nothing here and call no callback.
        if (BuildConfig.IS_REGIONAL) {
            APIResponse response = API.getOperators(sessionKey);

            if (response.status == Response.RequestStatus.SUCCESS) {
                JSONObject data = response.response.optJSONObject("data");
                if (data == null) {
                    if (callback != null) callback.onInsufficientInfo();
                    return;
                }

                JSONArray operators = data.optJSONArray("alphabetical");

                // Exactly one operator is adopted automatically; zero or several go to
                // postFetchAppConfigs without fetching.
                if (operators != null && operators.length() == 1) {

                    JSONObject service = operators.optJSONObject(0);

                    // A null entry ends the thread without calling any callback.
                    if (service != null) {
                        Operator operator = IFToolBox.newGson().fromJson(service.toString(), Operator.class);

                        ApplicationSettings.setOperatorId(context, operator.id);
                        ApplicationSettings.setSelectedOperator(context, operator);

                        // Set before starting so the fetch threads, which read this field when
                        // they run, use the new operator.
                        operatorID = operator.id;
                        try {
                            fetchAppConfigs.start();
                            fetchAppConfigs.join();
                        } catch (InterruptedException e) {
                            PLog.e(TAG, e.getMessage());
                        }
                    }
                } else if (callback != null) {
                    callback.postFetchAppConfigs();
                }
            } else {
                if (callback != null) callback.onInsufficientInfo();
            }
        }
    });

    public void init() {
        // Returns at once; callbacks arrive on a background thread.
        fetchAppConfigs.start();
    }

    /**
     * Checks if the service contains only one operator; if so, selects it
     * and fetches its app configurations.
     */
    public void checkForSingleOperator() {
        checkForSingleOperators.start();
    }

    /**
     * All methods are invoked from worker threads, not the main thread.
     */
    public interface Callback {
        /*
         * This is called by fetchTask when all required data is already available.
         */
        void postFetchAppConfigs();

        /*
         * This is called by fetchTask when it can't proceed due to missing requirements
         */
        void onInsufficientInfo();

        /*
         * This is a special case. When it is detected that the previously saved
         * parker Id is no longer recognized by the server (therefore invalidating
         * the persistent session key for this client), this method is called.
         * Must always be accompanied by ApplicationSettings.clearAllSettings()
         */
        void onRestartRequired();
    }
}

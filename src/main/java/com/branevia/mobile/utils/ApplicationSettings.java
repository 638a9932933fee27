/*
 * Static helpers read and write single values in one private SharedPreferences file, and the class
 * itself holds no state. Every method first resolves the file through prefs. A getter then reads
 * its key with a fixed default, while a setter opens an editor, writes one value and commits it
 * synchronously. Each setter is therefore its own disk write, and several setters called in a row
 * are not stored as one unit. clearAllSettings empties the whole file at once, returning every
 * getter to its default.
 */
package com.branevia.mobile.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.branevia.mobile.models.Operator;
import com.google.gson.Gson;

/**
 * App-wide settings kept in one SharedPreferences file: the signed-in parker's session and
 * identity, the operator and its server-provided configuration, device and push ids, the last
 * location, and one-shot UI flags. Getters return the stated default when nothing is stored;
 * writing null removes a value. Writes are committed at once, since the app may restart its
 * process right after them.
 */
public class ApplicationSettings {
    /**
     * Name of the preferences file on disk. Changing it makes every getter see an empty file and
     * return its default; getOperatorId, for example, would give 210 again.
     */
    private static final String SETTINGS_NAME = "ApplicationSettings";
    /**
     * The white-label operator, used until another one is selected.
     */
    private static final int DEFAULT_OPERATOR_ID = 210;

    /**
     * Each key below names one stored value, and the string, not the constant's name, is what is
     * on disk, so editing a string orphans data already stored under it. A key must always be read
     * with the type it was written with, since SharedPreferences throws ClassCastException when
     * getInt meets a value stored by putString.
     */
    private static final String OPERATOR_ID = "operator_id";
    private static final String SELECTED_OPERATOR = "selected_operator";
    private static final String RIDE_COUNT = "ride_count";
    private static final String PARKER_ID = "parker_id";
    private static final String SESSION_KEY = "session_key";
    private static final String SESSION_ID = "session_id";
    private static final String VERIFICATION_KEY = "verification_key";
    private static final String USER_PIN = "user_pin";
    private static final String HAS_PIN = "has_pin";
    private static final String VERIFIED = "verified";
    private static final String PHONE_ID = "phone_id";
    private static final String PHONE_NUMBER = "phone_number";
    private static final String PHONE_PREFIX = "phone_prefix";
    private static final String EMAIL = "email";
    private static final String HAS_EMAIL_ADDRESS = "has_email_address";
    private static final String GRAVATAR_URL = "gravatar_url";
    private static final String FACEBOOK_ID = "facebook_id";
    private static final String LOGIN_AUTOMATICALLY = "login_automatically";
    private static final String LOGIN_ATTEMPTS = "login_attempts";
    private static final String LAST_ACTIVITY_TIME = "last_activity_time";
    private static final String EMAIL_RECEIPT_IN_PROGRESS = "email_receipt_in_progress";
    private static final String PAYPAL_ACCOUNT_ADDED = "paypal_account_added";
    private static final String OPERATOR_SETTINGS = "operator_settings";
    private static final String COUNTRY_ISO_CODE = "country_iso_code";
    private static final String IN_APP_LANGUAGE = "in_app_language";
    private static final String SERVER_STRINGS = "server_strings";
    private static final String SERVER_STRINGS_VERSION = "server_strings_version";
    private static final String ENCRYPTED_PARAMETER_NAME = "encrypted_parameter_name";
    private static final String SIDE_MENU_LINKS = "side_menu_links";
    private static final String SIDE_MENU_DEEP_LINKS = "side_menu_deep_links";
    private static final String HELP_NUMBER = "help_number";
    private static final String ACCESS_TERMS_IN_APP = "access_terms_in_app";
    private static final String DEFAULT_FONT = "default_font";
    private static final String DEFAULT_FONT_BOLD = "default_font_bold";
    private static final String DEFAULT_FONT_HEAVY = "default_font_heavy";
    private static final String DEFAULT_FONT_LIGHT = "default_font_light";
    private static final String DEFAULT_FONT_LIGHT_CONDENSED = "default_font_light_condensed";
    private static final String HELP_FONT = "help_font";
    private static final String TITLE_FONT = "title_font";
    private static final String PUSH_ID = "push_id";
    private static final String PUSH_ID_REGISTERED = "push_id_registered";
    private static final String DEVICE_IDENTIFIER = "device_identifier";
    private static final String INSTALLATION_ID = "installation_id";
    private static final String USER_LATITUDE = "user_latitude";
    private static final String USER_LONGITUDE = "user_longitude";
    private static final String LOCATION_ACCURACY = "location_accuracy";
    private static final String LAST_CLOCK_DIFFERENCE = "last_clock_difference";
    private static final String SHOW_SPLASH_ALWAYS = "show_splash_always";
    private static final String LANDING_PAGE_PASSED = "landing_page_passed";
    private static final String TERMS_ACCEPTED = "terms_accepted";
    private static final String GPS_DIALOG_SHOWN = "gps_dialog_shown";
    private static final String DEPRECATION_POP_UP_SHOWN = "deprecation_pop_up_shown";
    private static final String FARE_HINT_SHOWN = "fare_hint_shown";
    private static final String REMINDER_SOUND = "reminder_sound";
    private static final String SEND_REMINDER = "send_reminder";
    private static final String RATED_THE_APP = "rated_the_app";
    private static final String PLACES_SEARCH_HISTORY = "places_search_history";

    /**
     * Resolves the file on each call. Android hands back the same SharedPreferences instance for a
     * given name within a process, so repeated lookups are cheap and every method sees the others'
     * writes. MODE_PRIVATE keeps the file readable only by this app.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns DEFAULT_OPERATOR_ID, 210, until setOperatorId stores another id, and again after
     * clearAllSettings empties the file.
     */
    public static int getOperatorId(Context context) {
        return prefs(context).getInt(OPERATOR_ID, DEFAULT_OPERATOR_ID);
    }

    /**
     * commit writes to disk on the calling thread before returning. Its boolean result is ignored,
     * so the caller is not told whether the write succeeded.
     */
    public static void setOperatorId(Context context, int value) {
        prefs(context).edit().putInt(OPERATOR_ID, value).commit();
    }

    /**
     * The operator stored by setSelectedOperator, or null when none is selected.
     */
    public static Operator getSelectedOperator(Context context) {
        // Gson returns null for a null string, which covers the case of no stored operator. Each
        // call parses a fresh Operator, so changing the returned object does not change what is
        // stored until it is passed back to setSelectedOperator.
        return new Gson().fromJson(prefs(context).getString(SELECTED_OPERATOR, null), Operator.class);
    }

    public static void setSelectedOperator(Context context, Operator operator) {
        // The operator is kept as its Gson JSON text. A null operator stores null, so
        // getSelectedOperator then yields null.
        prefs(context).edit().putString(SELECTED_OPERATOR, operator == null ? null : new Gson().toJson(operator)).commit();
    }

    /**
     * Counts the purchases that went through.
     */
    public static void successfullyRided(Context context) {
        // Reads the current count, 0 when absent, and writes it back one higher, so the first call
        // stores 1 and the next stores 2. The two prefs(context) calls return the same instance,
        // so the read and the write hit one file.
        prefs(context).edit().putInt(RIDE_COUNT, prefs(context).getInt(RIDE_COUNT, 0) + 1).commit();
    }

    public static void clearAllSettings(Context context) {
        // Removes every key in the file, not only the session. Operator id and settings, device,
        // installation and push ids, server strings and all one-shot flags go too, so
        // getOperatorId falls back to 210 and getServerStringsVersion to "0.0".
        prefs(context).edit().clear().commit();
    }

    /**
     * Returns null when no parker id has been stored.
     */
    public static String getParkerId(Context context) {
        return prefs(context).getString(PARKER_ID, null);
    }

    public static void setParkerId(Context context, String value) {
        prefs(context).edit().putString(PARKER_ID, value).commit();
    }

    /**
     * The session key, session id and verification key each read null until their setter stores a
     * value, so a caller can test for null to tell that none is kept.
     */
    public static String getSessionKey(Context context) {
        return prefs(context).getString(SESSION_KEY, null);
    }

    public static void setSessionKey(Context context, String value) {
        prefs(context).edit().putString(SESSION_KEY, value).commit();
    }

    public static String getSessionId(Context context) {
        return prefs(context).getString(SESSION_ID, null);
    }

    public static void setSessionId(Context context, String value) {
        prefs(context).edit().putString(SESSION_ID, value).commit();
    }

    public static String getVerificationKey(Context context) {
        return prefs(context).getString(VERIFICATION_KEY, null);
    }

    public static void setVerificationKey(Context context, String value) {
        prefs(context).edit().putString(VERIFICATION_KEY, value).commit();
    }

    /**
     * The PIN is kept as text and reads null when none is stored. This is independent of the
     * HAS_PIN flag, which setHasPin writes separately.
     */
    public static String getUserPin(Context context) {
        return prefs(context).getString(USER_PIN, null);
    }

    public static void setUserPin(Context context, String value) {
        prefs(context).edit().putString(USER_PIN, value).commit();
    }

    /**
     * Reads false until setHasPin(true) is stored; nothing here ties it to whether a PIN string
     * exists.
     */
    public static boolean getHasPin(Context context) {
        return prefs(context).getBoolean(HAS_PIN, false);
    }

    public static void setHasPin(Context context, boolean value) {
        prefs(context).edit().putBoolean(HAS_PIN, value).commit();
    }

    public static void setVerified(Context context, boolean value) {
        prefs(context).edit().putBoolean(VERIFIED, value).commit();
    }

    public static void setPhoneId(Context context, String value) {
        prefs(context).edit().putString(PHONE_ID, value).commit();
    }

    /**
     * Phone number and prefix are kept as two separate strings, each null when absent and each
     * committed by its own setter.
     */
    public static String getPhoneNumber(Context context) {
        return prefs(context).getString(PHONE_NUMBER, null);
    }

    public static void setPhoneNumber(Context context, String value) {
        prefs(context).edit().putString(PHONE_NUMBER, value).commit();
    }

    public static String getPhonePrefix(Context context) {
        return prefs(context).getString(PHONE_PREFIX, null);
    }

    public static void setPhonePrefix(Context context, String value) {
        prefs(context).edit().putString(PHONE_PREFIX, value).commit();
    }

    public static String getEmail(Context context) {
        return prefs(context).getString(EMAIL, null);
    }

    public static void setEmail(Context context, String value) {
        prefs(context).edit().putString(EMAIL, value).commit();
    }

    /**
     * Defaults to false and is written apart from setEmail, so it is not derived from whether an
     * address is stored.
     */
    public static boolean getHasEmailAddress(Context context) {
        return prefs(context).getBoolean(HAS_EMAIL_ADDRESS, false);
    }

    public static void setHasEmailAddress(Context context, boolean value) {
        prefs(context).edit().putBoolean(HAS_EMAIL_ADDRESS, value).commit();
    }

    public static String getGravatarUrl(Context context) {
        return prefs(context).getString(GRAVATAR_URL, null);
    }

    public static void setGravatarUrl(Context context, String value) {
        prefs(context).edit().putString(GRAVATAR_URL, value).commit();
    }

    /**
     * Never null: "" when no id is stored.
     */
    public static String getFacebookId(Context context) {
        return prefs(context).getString(FACEBOOK_ID, "");
    }

    /**
     * Reads false unless setLoginAutomatically(true) was stored.
     */
    public static boolean getLoginAutomatically(Context context) {
        return prefs(context).getBoolean(LOGIN_AUTOMATICALLY, false);
    }

    public static void setLoginAutomatically(Context context, boolean value) {
        prefs(context).edit().putBoolean(LOGIN_AUTOMATICALLY, value).commit();
    }

    /**
     * Stored as text, so it must be read back with getString; a getInt on this key would throw
     * ClassCastException.
     */
    public static void setLoginAttempts(Context context, String value) {
        prefs(context).edit().putString(LOGIN_ATTEMPTS, value).commit();
    }

    /**
     * The time is kept as whatever string the caller passes; no format is imposed here.
     */
    public static void setLastActivityTime(Context context, String value) {
        prefs(context).edit().putString(LAST_ACTIVITY_TIME, value).commit();
    }

    /**
     * Defaults to false, including after clearAllSettings.
     */
    public static boolean getIsEmailReceiptInProgress(Context context) {
        return prefs(context).getBoolean(EMAIL_RECEIPT_IN_PROGRESS, false);
    }

    public static void setIsEmailReceiptInProgress(Context context, boolean value) {
        prefs(context).edit().putBoolean(EMAIL_RECEIPT_IN_PROGRESS, value).commit();
    }

    public static void setpaypalAccountAdded(Context context, boolean value) {
        prefs(context).edit().putBoolean(PAYPAL_ACCOUNT_ADDED, value).commit();
    }

    /**
     * The settings arrive as one raw string and are stored unchanged; nothing here checks that the
     * string parses.
     */
    public static void setOperatorSettings(Context context, String value) {
        prefs(context).edit().putString(OPERATOR_SETTINGS, value).commit();
    }

    /**
     * The operator settings JSON written by setOperatorSettings; TransitApplication parses it.
     */
    public static String getOperatorSettings(Context context) {
        return prefs(context).getString(OPERATOR_SETTINGS, null);
    }

    public static String getCountryIsoCode(Context context) {
        return prefs(context).getString(COUNTRY_ISO_CODE, null);
    }

    public static void setCountryIsoCode(Context context, String value) {
        prefs(context).edit().putString(COUNTRY_ISO_CODE, value).commit();
    }

    /**
     * The language written by setInAppLanguageSetting, or null when none was chosen.
     */
    public static String getInAppLanguageSettingNoDefault(Context context) {
        return prefs(context).getString(IN_APP_LANGUAGE, null);
    }

    /**
     * Storing null removes the choice, so getInInAppLanguageSettingNoDefault returns null again.
     */
    public static void setInAppLanguageSetting(Context context, String value) {
        prefs(context).edit().putString(IN_APP_LANGUAGE, value).commit();
    }

    public static String getServerStrings(Context context) {
        return prefs(context).getString(SERVER_STRINGS, null);
    }

    /**
     * Server strings are kept as one string, and getServerStrings returns null until the first one
     * is stored.
     */
    public static void setServerStrings(Context context, String value) {
        prefs(context).edit().putString(SERVER_STRINGS, value).commit();
    }

    /**
     * "0.0", the version that asks for the full set, until a version is stored.
     */
    public static String getServerStringsVersion(Context context) {
        return prefs(context).getString(SERVER_STRINGS_VERSION, "0.0");
    }

    /**
     * The stored text is returned as-is by getServerStringsVersion. Storing null removes the key,
     * and the getter then falls back to "0.0".
     */
    public static void setServerStringsVersion(Context context, String value) {
        prefs(context).edit().putString(SERVER_STRINGS_VERSION, value).commit();
    }

    public static void setEncryptedParameterParamName(Context context, String value) {
        prefs(context).edit().putString(ENCRYPTED_PARAMETER_NAME, value).commit();
    }

    public static void setSideMenuLinks(Context context, String value) {
        prefs(context).edit().putString(SIDE_MENU_LINKS, value).commit();
    }

    /**
     * The transit menu links JSON written by setSideMenuDeepLinks.
     */
    public static String getSidemenuDeeplinks(Context context) {
        return prefs(context).getString(SIDE_MENU_DEEP_LINKS, null);
    }

    /**
     * Written under a key separate from SIDE_MENU_LINKS, so the two setters store independent
     * values.
     */
    public static void setSideMenuDeepLinks(Context context, String value) {
        prefs(context).edit().putString(SIDE_MENU_DEEP_LINKS, value).commit();
    }

    public static void setHelpNumber(Context context, String value) {
        prefs(context).edit().putString(HELP_NUMBER, value).commit();
    }

    public static void setAccessTermsInApp(Context context, boolean value) {
        prefs(context).edit().putBoolean(ACCESS_TERMS_IN_APP, value).commit();
    }

    /**
     * Each of the five font getters returns null when nothing is stored, so callers need their own
     * fallback typeface for that case.
     */
    public static String getDefaultFont(Context context) {
        return prefs(context).getString(DEFAULT_FONT, null);
    }

    public static void setDefaultFont(Context context, String value) {
        prefs(context).edit().putString(DEFAULT_FONT, value).commit();
    }

    public static String getDefaultFontBold(Context context) {
        return prefs(context).getString(DEFAULT_FONT_BOLD, null);
    }

    public static void setDefaultFontBold(Context context, String value) {
        prefs(context).edit().putString(DEFAULT_FONT_BOLD, value).commit();
    }

    public static String getDefaultFontHeavy(Context context) {
        return prefs(context).getString(DEFAULT_FONT_HEAVY, null);
    }

    public static void setDefaultFontHeavy(Context context, String value) {
        prefs(context).edit().putString(DEFAULT_FONT_HEAVY, value).commit();
    }

    public static String getDefaultFontLight(Context context) {
        return prefs(context).getString(DEFAULT_FONT_LIGHT, null);
    }

    public static void setDefaultFontLight(Context context, String value) {
        prefs(context).edit().putString(DEFAULT_FONT_LIGHT, value).commit();
    }

    public static String getDefaultFontLightCondensed(Context context) {
        return prefs(context).getString(DEFAULT_FONT_LIGHT_CONDENSED, null);
    }

    public static void setDefaultFontLightCondensed(Context context, String value) {
        prefs(context).edit().putString(DEFAULT_FONT_LIGHT_CONDENSED, value).commit();
    }

    public static void setHelpFont(Context context, String value) {
        prefs(context).edit().putString(HELP_FONT, value).commit();
    }

    public static void setTitleFont(Context context, String value) {
        prefs(context).edit().putString(TITLE_FONT, value).commit();
    }

    /**
     * Returns null until a push id is stored.
     */
    public static String getPushId(Context context) {
        return prefs(context).getString(PUSH_ID, null);
    }

    /**
     * Writes only PUSH_ID and leaves the registered flag apart. After a new id is stored,
     * isPushIdResgisgtered still returns whatever was stored before.
     */
    public static void setPushId(Context context, String value) {
        prefs(context).edit().putString(PUSH_ID, value).commit();
    }

    /**
     * Reads false until setPushIdResgisgtered(true) is stored.
     */
    public static boolean isPushIdResgisgtered(Context context) {
        return prefs(context).getBoolean(PUSH_ID_REGISTERED, false);
    }

    public static void setPushIdResgisgtered(Context context, boolean value) {
        prefs(context).edit().putBoolean(PUSH_ID_REGISTERED, value).commit();
    }

    /**
     * Device identifier and installation id each read null until stored, and clearAllSettings
     * removes them like every other key.
     */
    public static String getDeviceIdentifier(Context context) {
        return prefs(context).getString(DEVICE_IDENTIFIER, null);
    }

    public static void setDeviceIdentifier(Context context, String value) {
        prefs(context).edit().putString(DEVICE_IDENTIFIER, value).commit();
    }

    public static String getInstallationId(Context context) {
        return prefs(context).getString(INSTALLATION_ID, null);
    }

    public static void setInstallationId(Context context, String value) {
        prefs(context).edit().putString(INSTALLATION_ID, value).commit();
    }

    /**
     * Coordinates are kept as strings and read null when unknown, so callers must parse them into
     * numbers themselves.
     */
    public static String getUserLatitude(Context context) {
        return prefs(context).getString(USER_LATITUDE, null);
    }

    /**
     * Latitude, longitude and accuracy are each written by their own commit rather than in one
     * step. A read between two of these calls can therefore pair values from different updates.
     */
    public static void setUserLatitude(Context context, String value) {
        prefs(context).edit().putString(USER_LATITUDE, value).commit();
    }

    public static String getUserLongitude(Context context) {
        return prefs(context).getString(USER_LONGITUDE, null);
    }

    public static void setUserLongitude(Context context, String value) {
        prefs(context).edit().putString(USER_LONGITUDE, value).commit();
    }

    public static String getLocationAccuracy(Context context) {
        return prefs(context).getString(LOCATION_ACCURACY, null);
    }

    public static void setLocationAccuracy(Context context, String value) {
        prefs(context).edit().putString(LOCATION_ACCURACY, value).commit();
    }

    /**
     * Returns 0 when no difference is stored. The value is a long and must be written through
     * setLastClockDifference, not stored as text.
     */
    public static long getLastClockDifference(Context context) {
        return prefs(context).getLong(LAST_CLOCK_DIFFERENCE, 0L);
    }

    public static void setLastClockDifference(Context context, long value) {
        prefs(context).edit().putLong(LAST_CLOCK_DIFFERENCE, value).commit();
    }

    /**
     * Stored and returned as a string, null by default, rather than as a boolean.
     */
    public static String getShowSplashAlways(Context context) {
        return prefs(context).getString(SHOW_SPLASH_ALWAYS, null);
    }

    public static void setShowSplashAlways(Context context, String value) {
        prefs(context).edit().putString(SHOW_SPLASH_ALWAYS, value).commit();
    }

    /**
     * The one-shot flags from here on read false until their setter stores true, and return to
     * false after clearAllSettings.
     */
    public static boolean getLandingPagePassed(Context context) {
        return prefs(context).getBoolean(LANDING_PAGE_PASSED, false);
    }

    public static void setLandingPagePassed(Context context, boolean value) {
        prefs(context).edit().putBoolean(LANDING_PAGE_PASSED, value).commit();
    }

    public static boolean getTermsAccepted(Context context) {
        return prefs(context).getBoolean(TERMS_ACCEPTED, false);
    }

    public static void setTermsAccepted(Context context, boolean value) {
        prefs(context).edit().putBoolean(TERMS_ACCEPTED, value).commit();
    }

    public static boolean getGPSDialogShown(Context context) {
        return prefs(context).getBoolean(GPS_DIALOG_SHOWN, false);
    }

    public static void setGPSDialogShown(Context context, boolean value) {
        prefs(context).edit().putBoolean(GPS_DIALOG_SHOWN, value).commit();
    }

    public static boolean getDeprecationPopUpShown(Context context) {
        return prefs(context).getBoolean(DEPRECATION_POP_UP_SHOWN, false);
    }

    public static void setDeprecationPopUpShown(Context context, boolean value) {
        prefs(context).edit().putBoolean(DEPRECATION_POP_UP_SHOWN, value).commit();
    }

    public static boolean getFareHintShown(Context context) {
        return prefs(context).getBoolean(FARE_HINT_SHOWN, false);
    }

    public static void setFareHintShown(Context context, boolean value) {
        prefs(context).edit().putBoolean(FARE_HINT_SHOWN, value).commit();
    }

    /**
     * The choice written by enableReminderSound.
     */
    public static boolean isEnabledReminderSound(Context context) {
        return prefs(context).getBoolean(REMINDER_SOUND, false);
    }

    /**
     * Writes the boolean that isEnabledReminderSound reads, which defaults to false.
     */
    public static void enableReminderSound(Context context, boolean value) {
        prefs(context).edit().putBoolean(REMINDER_SOUND, value).commit();
    }

    public static void setSendReminder(Context context, boolean value) {
        prefs(context).edit().putBoolean(SEND_REMINDER, value).commit();
    }

    public static void setRatedTheApp(Context context, boolean value) {
        prefs(context).edit().putBoolean(RATED_THE_APP, value).commit();
    }

    /**
     * The place search history JSON written by setPlacesSearchHistory.
     */
    public static String getInfoFirstSearchHistory(Context context) {
        return prefs(context).getString(PLACES_SEARCH_HISTORY, null);
    }

    /**
     * Stores the history string unchanged under PLACES_SEARCH_HISTORY, which
     * getInfoFirstSearchHistory reads.
     */
    public static void setPlacesSearchHistory(Context context, String value) {
        prefs(context).edit().putString(PLACES_SEARCH_HISTORY, value).commit();
    }
}

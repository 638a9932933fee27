package com.branevia.mobile.utils.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.branevia.mobile.R;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.activities.PActivity;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.interfaces.InfoFirstProgressDialogue;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.CountryHelper;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PDialog;
import com.branevia.mobile.utils.PLog;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

/*
    A utility class full of helpful functions for use in managing views,
    creating alerts, and querying information about the user's phone.
 */
public final class ViewUtils {

    /**
     * Read once when the class loads, through the application context, so that context must exist
     * before any use of ViewUtils, and a changed font setting takes effect only in a new process.
     */
    private static final String DEFAULT_FONT = ApplicationSettings.getDefaultFont(TransitApplication.getCustomAppContext());
    private static final String DEFAULT_FONT_BOLD = ApplicationSettings.getDefaultFontBold(TransitApplication.getCustomAppContext());
    private static final String DEFAULT_FONT_HEAVY = ApplicationSettings.getDefaultFontHeavy(TransitApplication.getCustomAppContext());
    private static final String DEFAULT_FONT_LIGHT = ApplicationSettings.getDefaultFontLight(TransitApplication.getCustomAppContext());
    private static final String DEFAULT_FONT_LIGHT_CONDENSED = ApplicationSettings.getDefaultFontLightCondensed(TransitApplication.getCustomAppContext());
    /**
     * Returns the configured regular font, or the platform default when the asset cannot be
     * loaded.
     */
    public static Typeface getDefaultTypeFace(Context context) {

        try {
            return Typeface.createFromAsset(context.getAssets(), DEFAULT_FONT);
        } catch (Exception e) {
            return Typeface.DEFAULT;
        }

    }

    public static Typeface getDefaultBoldTypeFace(Context context) {
        try {
            return Typeface.createFromAsset(context.getAssets(), DEFAULT_FONT_BOLD);
        } catch (Exception e) {
            return Typeface.DEFAULT_BOLD;
        }
    }

    /**
     * A missing heavy font falls back to the platform bold face, not the regular one.
     */
    public static Typeface getDefaultHeavyTypeFace(Context context) {
        try {
            return Typeface.createFromAsset(context.getAssets(), DEFAULT_FONT_HEAVY);
        } catch (Exception e) {
            return Typeface.DEFAULT_BOLD;
        }
    }

    public static Typeface getDefaultLightTypeFace(Context context) {
        try {
            return Typeface.createFromAsset(context.getAssets(), DEFAULT_FONT_LIGHT);
        } catch (Exception e) {
            return Typeface.DEFAULT;
        }
    }

    public static Typeface getDefaultLightCondencedTypeFace(Context context) {
        try {
            return Typeface.createFromAsset(context.getAssets(), DEFAULT_FONT_LIGHT_CONDENSED);
        } catch (Exception e) {
            return Typeface.DEFAULT;
        }
    }

    /**
     * Formats a 10-digit phone number as "(XXX) XXX-XXXX".
     * Any other input is returned unchanged.
     * @param input Phone number to be formatted.
     * @return the formatted phone number
     */
    public static String formatPhoneNumber(String input) {
        // Only input of exactly ten characters is reformatted, e.g. "1234567890" becomes "(123)
        // 456-7890"; input must not be null, and nothing checks that the characters are digits.
        if (input.length() == 10) {
            String formattedNumber = "(" + input.substring(0, 3) +")";
            formattedNumber = formattedNumber + " " + input.substring(3, 6);
            formattedNumber = formattedNumber + "-" + input.substring(6, 10);

            return formattedNumber;
        } else {
            return input;
        }
    }

    /**
     * These delays match the platform's usual short and long toast lengths and decide when the
     * next toast may appear.
     */
    private static final int SHORT_DELAY = 2000; // 2 seconds
    private static final int LONG_DELAY = 3500; // 3.5 seconds
    public static Toast currentToast;
    public static boolean toastIsBeingShown = false;

    public static void showAPIErrorDialog(Activity activity) {
        showAPIErrorDialog(activity, null);
    }

    /**
     * The dialog is built on the UI thread and shown only while isActivityRunning reports the
     * activity active; otherwise the request is dropped.
     */
    public static void showAPIErrorDialog(final Activity activity, final Runnable runnable) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PDialog pDialog = new PDialog(activity, 0, StringUtil.getString(R.string.error), StringUtil.getString(R.string.api_error, StringUtil.getString(R.string.app_name)), runnable);
                if (isActivityRunning(activity)) {
                    pDialog.show();
                }

            }
        });
    }

    /**
     * Creates an alert dialog for the given activity and message
     * @param activity activity to attact dialog to
     * @param title Title for the dialog
     * @param message Message for the dialog
     */
    public static void alert(final Activity activity, final String title, final String message) {
        alert(activity, title, message, true, null);
    }

    /**
     * Creates an alert dialog for the given activity and message
     * @param activity activity to attact dialog to
     * @param title Title for the dialog
     * @param message Message for the dialog
     * @param cancelable Should the dialog be cancelable
     */
    public static void alert(final Activity activity, final String title, final String message, final boolean cancelable, final Runnable callback) {
        alert(activity, android.R.drawable.ic_dialog_alert, title, message, cancelable, callback);
    }

    /**
     * Same visibility rule as showAPIErrorDialog: nothing is shown for an activity that is not an
     * active PActivity.
     */
    public static void alert(final Activity activity, final int icon, final String title, final String message, final boolean cancelable, final Runnable callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PDialog pDialog = new PDialog(activity, icon, title, message, callback);
                pDialog.setCancelable(cancelable);
                if (isActivityRunning(activity)) {
                    pDialog.show();
                }
            }
        });
    }

    /**
     * Creates an alert dialog for the given activity and message
     * @param activity activity to attact dialog to
     * @param title Title for the dialog
     * @param message Message for the dialog
     * @param cancelable Should the dialog be cancelable
     */
    public static void alertOkCancel(final Activity activity, final String title, final String message, final boolean cancelable, final Runnable okCallback, final Runnable cancelCallback) {
        alertOkCancel(activity, 0, title, message, cancelable, okCallback, cancelCallback);
    }

    public static void alertOkCancel(final Activity activity, final int icon, final String title, final String message, final boolean cancelable, final Runnable okCallback, final Runnable cancelCallback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PDialog pDialog = new PDialog(activity, icon, title, message, okCallback, cancelCallback);
                pDialog.setCancelable(cancelable);
                if (isActivityRunning(activity)) {
                    pDialog.show();
                }
            }
        });
    }

    /**
     * Creates a toast notification for the given activity and message
     * @param activity activity to present toast on
     * @param message message for the toast
     */
    public static void toast(final Activity activity, final String message, final int duration) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // While a toast is up, further calls are dropped rather than queued, so only the
                // first message in a burst is seen.
                if (!toastIsBeingShown) {
                    currentToast = Toast.makeText(activity, message, duration);
                    currentToast.show();
                    toastIsBeingShown = true;
                    // Any duration other than LENGTH_LONG, including a custom value, uses the 2
                    // second delay.
                    int scheduledDelay = ((duration == Toast.LENGTH_LONG) ? LONG_DELAY : SHORT_DELAY);
                    // After the delay the timer cancels the toast and clears the flag, letting the
                    // next call show a toast.
                    new Timer().schedule(new TimerTask() {
                        public void run() {
                            destroyCurrentToast();
                        }
                    }, scheduledDelay);
                }
            }
        });
    }

    private static void destroyCurrentToast() {
        currentToast.cancel();
        toastIsBeingShown = false;
    }

    /**
     * Creates a progress dialog using the message and applicationContext
     * @param applicationContext context to add progress dialog to
     * @param message message to show progress dialog in
     * @return a progress dialog
     */
    public static ProgressDialog createProgressDialog(Context applicationContext, String message) {
        // Not cancelable by the user, so the caller has to dismiss it.
        ProgressDialog progressDialog = new InfoFirstProgressDialogue(applicationContext, message);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * Hides the soft keyboard given the activity it refers to
     * @param activity currently active activity
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to use, so the keyboard is left as it is.
        View v = activity.getCurrentFocus();
        if (v != null) {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Converts cents to the proper formatted dollars
     * @param cents cents to be converted to dollarsFromCents
     * @return dollars in proper currency format
     */
    public static String getDollarsFromCents(int cents) {
        OperatorSettings operatorSettings = IFToolBox.getOperatorSettings(TransitApplication.getCustomAppContext());

        Locale locale = CountryHelper.getLocale(TransitApplication.getCustomAppContext());

        // The locale decides separators and symbol placement, while the operator settings decide
        // the currency.
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(locale);
        currencyFormat.setCurrency(Currency.getInstance(operatorSettings.getCurrencyCode()));
        String localeCurrencySymbol = currencyFormat.getCurrency().getSymbol();
        // e.g. 1250 cents becomes 12.5, is formatted, and the currency's own symbol in the result
        // is then replaced by the operator's symbol string.
        return currencyFormat.format(cents / 100.0f).replace(localeCurrencySymbol, operatorSettings.getCurrencySymbol());
    }

    /**
     * Returns true when the built-in version 6.2.42 is at least the given store version, comparing
     * dot separated parts as numbers from left to right; commas count as dots.
     */
    public static boolean passedMinVersionCheck(String playStoreVersion) {
        boolean result = true;

        try {
            String[] expectedVersionSplit = "6.2.42".split("\\.");
            String[] playStoreVersionSplit = playStoreVersion.replace(",", ".").split("\\.");

            // e.g. "6.2.50" gives false at the third part, "6.1.99" gives true at the second, and
            // "6.2.42" or a shorter "6.2" runs out equal and stays true.
            for (int i = 0; i < playStoreVersionSplit.length; i++) {
                // A store version with more than three parts indexes past the expected array and,
                // like an empty or non-numeric part, ends in the catch with false.
                int expectedVersionNumber = Integer.parseInt(expectedVersionSplit[i]);
                int playStoreVersionNumber = Integer.parseInt(playStoreVersionSplit[i]);

                if (expectedVersionNumber > playStoreVersionNumber) {
                    result = true;
                    break;
                }

                if (expectedVersionNumber < playStoreVersionNumber) {
                    result = false;
                    break;
                }
            }
        } catch (Exception e) {
            PLog.e("Error while checking for min version: " + playStoreVersion + " | 6.2.42");
            result = false;
        }

        return result;
    }

    /**
     * Checks whether the app version 6.2.42 is at least as new as the
     * provided android play store version name
     * @param playStoreVersion Version name of what was obtained from the android store
     * @return false if the store version is newer than the app version or cannot be parsed
     */
    public static boolean passedVersionCheck(String playStoreVersion) {
        // Same comparison and failure rules as passedMinVersionCheck.
        boolean result = true;

        try {
            String[] expectedVersionSplit = "6.2.42".split("\\.");
            String[] playStoreVersionSplit = playStoreVersion.replace(",", ".").split("\\.");

            for (int i = 0; i < playStoreVersionSplit.length; i++) {
                int expectedVersionNumber = Integer.parseInt(expectedVersionSplit[i]);
                int playStoreVersionNumber = Integer.parseInt(playStoreVersionSplit[i]);

                if (expectedVersionNumber > playStoreVersionNumber) {
                    result = true;
                    break;
                }

                if (expectedVersionNumber < playStoreVersionNumber) {
                    result = false;
                    break;
                }
            }
        } catch (Exception e) {
            PLog.e("Error while checking for play store version" + playStoreVersion);
            result = false;
        }

        return result;
    }

    /**
     * Returns details wrapped in a JSON object for managing in other parts of the application
     * @return a JSON object containing information about the phone
     */
    public static JSONObject getPhoneDetails() {

        // Any failure, such as the package info lookup throwing, discards the partly filled object
        // and returns an empty JSONObject.
        try {
            JSONObject deviceDetails;
            Context applicationContext = TransitApplication.getCustomAppContext();

            deviceDetails = new JSONObject();

            deviceDetails.put("batteryLevel", getBatteryLevel(applicationContext));
            deviceDetails.put("locale", CountryHelper.getLocale(applicationContext).toString());
            deviceDetails.put("manufacturer", Build.MANUFACTURER);
            deviceDetails.put("model", Build.MODEL);
            deviceDetails.put("architecture", System.getProperty("os.arch"));
            deviceDetails.put("kernel", System.getProperty("os.name"));
            deviceDetails.put("kernelversion", System.getProperty("os.version"));
            deviceDetails.put("osname", "android");
            deviceDetails.put("version", Build.VERSION.RELEASE);
            deviceDetails.put("app_uuid", getInstallationId());
            deviceDetails.put("appversion", applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName);

            // The identifier is fetched and stored only when settings have none, so later calls
            // report the stored value.
            String deviceID = ApplicationSettings.getDeviceIdentifier(applicationContext);
            if (deviceID == null) {
                deviceID = getUniquePsuedoID(applicationContext);
                ApplicationSettings.setDeviceIdentifier(applicationContext,deviceID);
            }
            deviceDetails.put("device_identifier", deviceID);

            return deviceDetails;
        } catch (Exception e) {
            PLog.e("getPhoneDetails", "Error: " + e.getMessage());
        }

        return  new JSONObject();
    }

    /**
     * Returns the device's Settings.Secure ANDROID_ID
     * @return the ANDROID_ID of the device
     */
    public static String getUniquePsuedoID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    /**
     * Created as a random UUID the first time and persisted; an empty stored value counts as
     * missing and is replaced.
     */
    public static String getInstallationId() {

        String id = ApplicationSettings.getInstallationId(TransitApplication.getCustomAppContext());
        if (id == null || "".equals(id)) {
            id = UUID.randomUUID().toString();
            ApplicationSettings.setInstallationId(TransitApplication.getCustomAppContext(), id);
        }
        return id;
    }

    /**
     * Gets the battery level information of the phone on which the application is running
     * @param applicationContext application from which we are requesting the context
     * @return a float representing the battery level of the phone
     */
    public static float getBatteryLevel(Context applicationContext) {
        // A null receiver only returns the last sticky battery broadcast without registering
        // anything, so nothing needs unregistering.
        Intent batteryIntent = applicationContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if(batteryIntent == null) return 0.0f;
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Fall back to 50% when the level or scale is unavailable.
        if(level == -1 || scale == -1) {
            return 50.0f;
        }

        // Percentage from level and scale, e.g. level 45 of scale 100 gives 45.0; a null sticky
        // intent gives 0.
        return ((float)level / (float)scale) * 100.0f;
    }

    /**
     * Only a PActivity can report itself active; any other activity counts as not running, so the
     * dialog helpers above never show on it.
     */
    public static boolean isActivityRunning(Activity activity) {
        boolean isRunning = false;
        if (activity instanceof PActivity) {
            isRunning = ((PActivity)activity).getActivityIsActive();
        }
        return isRunning;
    }

    /**
     * Width and height are in dp, truncated to whole numbers, e.g. 1080 px at density 2.625 gives
     * 411.
     */
    public static ScreenMetrics getScreenMetrics(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        float scale = displayMetrics.density;
        int screenWidth = (int) (Math.round(displayMetrics.widthPixels) / scale);
        int screenHeight = (int) (Math.round(displayMetrics.heightPixels) / scale);

        return new ScreenMetrics(screenWidth, screenHeight, scale);
    }

    /**
     * Keeps this window's screen on and at full brightness; the brightness override affects only
     * this window.
     */
    public static void adjustBrightnessForActivity(Activity activity) {
        Window window = activity.getWindow();
        // Set the flag to keep the screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Get the current window attributes
        WindowManager.LayoutParams layoutParams = window.getAttributes();

        // Set the screen brightness to 1 (full brightness)
        layoutParams.screenBrightness = 1f;

        // Set the updated attributes back to the window
        window.setAttributes(layoutParams);
    }
}

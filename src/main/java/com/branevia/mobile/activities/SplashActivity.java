/*
 * Launch screen that decides where the app goes. With a network at creation, bootUp stores
 * defaults and a new session id, then starts WhiteLabel loading, whose callbacks
 * postFetchAppConfigs, onInsufficientInfo and onRestartRequired drive the next step. Without a
 * network it either jumps to the transit session screen (pin set and active sessions) or shows an
 * error dialog whose button opens system settings; if a network is present on return, bootUp runs
 * again. After the configuration loads, an optional location-permission and GPS check leads to
 * navigateForward, which runs version and OS checks before opening LandingPageActivity. One lazily
 * created IFDialogue serves every dialog here.
 */
package com.branevia.mobile.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.branevia.mobile.R;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.Operator;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.CountryHelper;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.Parker;
import com.branevia.mobile.utils.WhiteLabel;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;

public class SplashActivity extends PActivity implements WhiteLabel.Callback, ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = "SplashActivity";

    /**
     * The light-condensed entry uses the same file as light, and help, title and default all use
     * the regular file.
     */
    private static final String DEFAULT_FONT_LIGHT = "Roboto-Light.ttf";
    private static final String DEFAULT_FONT_HEAVY = "Roboto-Black.ttf";
    private static final String DEFAULT_FONT_BOLD = "Roboto-Medium.ttf";
    private static final String DEFAULT_FONT_LIGHT_CONDENSED = "Roboto-Light.ttf";
    private static final String HELP_FONT = "Roboto-Regular.ttf";
    private static final String TITLE_FONT = "Roboto-Regular.ttf";
    private static final String DEFAULT_FONT = "Roboto-Regular.ttf";
    /**
     * The two request codes tell onActivityResult which settings screen the user is returning
     * from.
     */
    private static final int REQUEST_LOCATION = 123;
    private static final int REQUEST_NETWORK_SETTINGS = 124;
    /**
     * Default operator id, used when no operator is selected.
     */
    private static final int OPERATOR_ID = 210;

    private WhiteLabel whiteLabel;
    /**
     * Stays null until postFetchAppConfigs runs; navigateForward restarts the app if it is still
     * null.
     */
    private OperatorSettings operatorSettings;

    private String countryIsoCode;

    private boolean hasPermission;
    /**
     * True between onResume and onPause; permission and activity results also set it because
     * Android delivers them before onResume.
     */
    private boolean isUpFront;
    /**
     * Makes the optional update dialog appear at most once per activity instance, so the
     * navigateForward call made when it is dismissed moves on to the minimum-version check.
     */
    private boolean appUpdateNotified;
    private IFDialogue dialogue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Uses the snapshot taken in PActivity.onCreate, not a fresh check.
        if (isConnectedToNetwork()) {
            bootUp();
        } else {
            // Offline fallback: only a user with a pin and at least one active session can
            // continue, into the session screen with the noInternet extra set.
            if (ApplicationSettings.getHasPin(this) && Parker.getActiveSessionCount() > 0) {
                Intent intent = new Intent(this, IFTransitSessionActivity.class);
                intent.putExtra("noInternet", true);
                startActivity(intent);
                finish();
            } else {
                showAPIError();
            }
        }
    }

    private void bootUp() {
        //get country iso code
        countryIsoCode = CountryHelper.getCountryCode();
        // Runs before WhiteLabel is built so the operator id, fonts and a fresh session id are
        // already stored.
        setApplicationSettings();
        // load white label settings
        whiteLabel = new WhiteLabel(this, getOperatorId(), this);
        whiteLabel.init();
    }

    @Override
    public void postFetchAppConfigs() {
        // post load checks and tasks
        operatorSettings = IFToolBox.getOperatorSettings(SplashActivity.this);
        // The settings are read on the calling thread; the permission and GPS logic is posted to
        // the UI thread because it can show dialogs and navigate.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //check for GPS
                if (operatorSettings.isGpsEnabled()) {
                    hasPermission = IFToolBox.hasPermission(SplashActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
                    if (hasPermission) {
                        checkGPSandProceed();
                    } else {
                        // still need to ask for permission.
                        hasPermission = IFToolBox.checkSelfPermission(SplashActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
                    }
                } else {
                    navigateForward();
                }
            }
        });
    }

    @Override
    public void onInsufficientInfo() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // we cannot go any further without strings or operator settings
                showAPIError();
                PLog.e(TAG, "No Strings or Op settings. Aborting App launch!");
            }
        });
    }

    @Override
    public void onRestartRequired() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IFToolBox.restartApp(SplashActivity.this);
            }
        });
    }

    private void showAPIError() {
        // The button opens system settings under REQUEST_NETWORK_SETTINGS; onActivityResult then
        // retries bootUp if a network is now present.
        getIFDialog().newDialogue(StringUtil.getString(R.string.if_no_internet_title), IFDialogue.getAlertBox(getIFDialog(),
                StringUtil.getString(R.string.if_no_internet_msg),
                StringUtil.getString(R.string.if_no_internet_btn), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSystemSettings();
            }
        }), 3);
    }

    private void checkGPSandProceed() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network location provider is enough to count as enabled.
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        //send the user to settings
        if (!isGPSEnabled && !ApplicationSettings.getGPSDialogShown(this)) {
            // Dismissing without the button continues to navigateForward; the button clears this
            // callback first so its own dismiss does not navigate, and the flow resumes in
            // onActivityResult with REQUEST_LOCATION.
            getIFDialog().setCallback(new IFDialogue.Callback() {
                @Override
                public void onDismiss() {
                    dialogue.setCallback(null);
                    navigateForward();
                }
            });

            getIFDialog().newDialogue(StringUtil.getString(R.string.gps_required_title), IFDialogue.getAlertBox(getIFDialog(), StringUtil.getString(R.string.gps_required_message),
                    StringUtil.getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogue.setCallback(null);
                    dialogue.dismiss();
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, REQUEST_LOCATION);
                }
            }), 0);
            // The flag is saved when the dialog is shown, not when the user responds.
            ApplicationSettings.setGPSDialogShown(this, true);
        } else {
            navigateForward();
        }
    }

    @Override
    public void navigateBack() {
        finish();
    }

    @Override
    public void navigateForward() {
        // Posted to the UI thread because this is reached from WhiteLabel and dialog callbacks as
        // well as from lifecycle methods.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When the splash is not in the foreground, it only finishes instead of opening
                // the next screen.
                if (isUpFront) {
                    if (operatorSettings == null) {
                        // settings are missing, start over
                        IFToolBox.restartApp(SplashActivity.this);
                    } else {
                        // Checks run in order: optional update (once), minimum version, then OS
                        // deprecation. For example, with an outdated store version the first call
                        // shows the update dialog; its dismissal calls navigateForward again,
                        // appUpdateNotified is now true, and the minimum-version check runs.
                        if (!appUpdateNotified && !ViewUtils.passedVersionCheck(operatorSettings.getPlayStoreVersion())) {
                            notifyUpdateApp();
                            appUpdateNotified = true;
                        } else if (!ViewUtils.passedMinVersionCheck(operatorSettings.getMinimumVersion())) {
                            notifyForceUpdateApp();
                        } else {
                            // eligibleForDeprecatePopUp shows its dialog itself and returns true,
                            // which halts here; its button calls navigateForward again, and with
                            // the flag now saved the second call returns false.
                            boolean deprecatePopup = eligibleForDeprecatePopUp();
                            if (!deprecatePopup) {
                                Intent intent = new Intent(SplashActivity.this, LandingPageActivity.class);
                                startActivity(intent);
                                finish();
                                // Called after startActivity and finish so the switch to the
                                // landing page has no animation.
                                overridePendingTransition(0, 0);
                            }
                        }
                    }
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    public void setDialogsToNull() {

    }

    private void notifyUpdateApp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // As with the GPS dialog, dismissing without the button continues the launch; the
                // Update button clears the callback, opens the store and closes the splash
                // instead.
                getIFDialog().setCallback(new IFDialogue.Callback() {
                    @Override
                    public void onDismiss() {
                        dialogue.setCallback(null);
                        navigateForward();
                    }
                });

                getIFDialog().newDialogue(StringUtil.getString(R.string.update_available_header), IFDialogue.getAlertBox(getIFDialog(), StringUtil.getString(R.string.update_available_message, StringUtil.getString(R.string.app_name)),
                        StringUtil.getString(R.string.update_available_update_button), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogue.setCallback(null);
                        dialogue.dismiss();
                        openPlayStore();
                        SplashActivity.this.finish();
                    }
                }), 0);
            }
        });
    }

    private void notifyForceUpdateApp() {
        // The runnable opens the store and finishes, so this path never reaches the landing page.
        ViewUtils.alert(SplashActivity.this, StringUtil.getString(R.string.splash_minimum_version_fail_header),
                StringUtil.getString(R.string.splash_minimum_version_fail_message, StringUtil.getString(R.string.app_name)),
                false,
                new Runnable() {
                    @Override
                    public void run() {
                        openPlayStore();
                        finish();
                    }
                });
    }


    /**
     * A null store URL is only logged; the catch also covers startActivity failing when nothing
     * can handle the URL.
     */
    private void openPlayStore() {
        try {
            if (operatorSettings.getAndroidAppStoreURL() != null) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(operatorSettings.getAndroidAppStoreURL()));
                startActivity(i);
            } else {
                PLog.e(TAG, "Cannot find app store url!");
            }
        } catch (Exception e) {
            PLog.e(TAG, "Error while opening play store :: " + e.getMessage());
        }
    }

    private void openSystemSettings() {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        startActivityForResult(intent, REQUEST_NETWORK_SETTINGS);
    }

    /**
     * Are we eligible for pop-up notification regarding OS support ?
     *
     * @return boolean
     */
    private boolean eligibleForDeprecatePopUp() {
        // Compares the running SDK level with the operator's minimum, e.g. SDK 23 against a
        // minimum of 24 shows the dialog unless it was dismissed before; unlike the GPS dialog,
        // the flag is saved only when the button is pressed.
        if (Build.VERSION.SDK_INT < operatorSettings.getMinimumSupportedOS() && !ApplicationSettings.getDeprecationPopUpShown(this)) {
            getIFDialog().newDialogue(StringUtil.getString(R.string.upgade_os_header), IFDialogue.getAlertBox(getIFDialog(), StringUtil.getString(R.string.upgrade_os_message),
                    StringUtil.getString(R.string.upgrade_os_dismiss_button), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ApplicationSettings.setDeprecationPopUpShown(SplashActivity.this, true);
                    dialogue.dismiss();
                    navigateForward();
                }
            }), 3);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get the ID for the whitelabeled operator from settings.
     *
     * @return The ID number. If no operator is selected, this will return the default operator ID.
     */
    public int getOperatorId() {
        final Operator operator = ApplicationSettings.getSelectedOperator(this);
        if (operator == null) {
            // Falls back to OPERATOR_ID when no operator has been chosen.
            return OPERATOR_ID;
        }
        // Unboxes the operator's id to an int.
        return operator.getId().intValue();
    }

    protected void setApplicationSettings() {
        ApplicationSettings.setCountryIsoCode(this, countryIsoCode);
        // Each boot clears the stored session key, and the last line stores a new random session
        // id.
        ApplicationSettings.setSessionKey(this, null);
        ApplicationSettings.setOperatorId(this, getOperatorId());
        ApplicationSettings.setDefaultFont(this, getDefaultFont());
        ApplicationSettings.setDefaultFontBold(this, getDefaultFontBold());
        ApplicationSettings.setDefaultFontHeavy(this, getDefaultFontHeavy());
        ApplicationSettings.setDefaultFontLight(this, getDefaultFontLight());
        ApplicationSettings.setDefaultFontLightCondensed(this, getDefaultFontLightCondensed());
        ApplicationSettings.setHelpFont(this, getHelpFont());
        ApplicationSettings.setTitleFont(this, getTitleFont());
        ApplicationSettings.setSessionId(this, UUID.randomUUID().toString());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Set here because this callback arrives before onResume, and the navigation below needs
        // it true.
        isUpFront = true;
        try {
            // ArrayUtils.indexOf returns -1 when the permission is absent, including on an empty
            // result from an interrupted request; the resulting index exception lands in the catch
            // and is treated as a denial.
            hasPermission = grantResults[ArrayUtils.indexOf(permissions, Manifest.permission.ACCESS_FINE_LOCATION)] == PackageManager.PERMISSION_GRANTED;

            if (hasPermission) {
                checkGPSandProceed();
                PLog.i(TAG, "User granted location permission!");
            } else {
                navigateForward();
                PLog.i(TAG, "User denied location permission!");
            }
        } catch (Exception e) {
            PLog.e("Error with permissions! " + e.getMessage());
            hasPermission = false;
            navigateForward();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The launch goes forward whether or not the user actually turned location on.
        if (requestCode == REQUEST_LOCATION) {
            isUpFront = true;
            navigateForward();
        } else if (requestCode == REQUEST_NETWORK_SETTINGS) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            //Dismiss existing dialog if phone has network
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                if (dialogue != null) {
                    dialogue.dismiss();
                }
                // Re-runs the whole settings and white-label load from the start.
                bootUp();
            }
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so a navigateForward posted while leaving the screen
        // finishes instead of starting the landing page.
        isUpFront = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        isUpFront = true;
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent);
    }

    /**
     * Obtain the default font.
     *
     * @return The name of the font.
     */
    public String getDefaultFont() {
        return DEFAULT_FONT;
    }

    /**
     * Obtain the bold version of the default font.
     *
     * @return The name of the font.
     */
    public String getDefaultFontBold() {
        return DEFAULT_FONT_BOLD;
    }

    /**
     * Obtain the heavy version of the default font.
     *
     * @return The name of the font.
     */
    public String getDefaultFontHeavy() {
        return DEFAULT_FONT_HEAVY;
    }

    /**
     * Obtain the light version of the default font.
     *
     * @return The name of the font.
     */
    public String getDefaultFontLight() {
        return DEFAULT_FONT_LIGHT;
    }

    /**
     * Obtain the light condensed version of the default font.
     *
     * @return The name of the font.
     */
    public String getDefaultFontLightCondensed() {
        return DEFAULT_FONT_LIGHT_CONDENSED;
    }

    /**
     * Obtain the font for the help pages.
     *
     * @return The name of the font.
     */
    public String getHelpFont() {
        return HELP_FONT;
    }

    /**
     * Obtain the font for titles at the top of screens or dialogs.
     *
     * @return The name of the font.
     */
    public String getTitleFont() {
        return TITLE_FONT;
    }

    /**
     * The dialog callbacks above use the dialogue field directly; it is non-null there because
     * each dialog is built through this method first.
     */
    private IFDialogue getIFDialog() {
        if (dialogue == null) {
            dialogue = new IFDialogue(this);
        }
        return dialogue;
    }
}

package com.branevia.mobile;

import android.app.Application;
import android.content.Context;

import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.LandingPage;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PLog;

import org.json.JSONObject;

/**
 * The app's Application: keeps the application Context for code outside any Activity, the
 * operator's settings parsed from the JSON that WhiteLabel stores, and the landing-page Activity.
 */
public class TransitApplication extends Application {
    private static final String TAG = "TransitApplication";

    private static Context customAppContext;
    private static Class<?> landingPage;

    private OperatorSettings operatorSettings;

    @Override
    public void onCreate() {
        super.onCreate();
        customAppContext = this;
        PLog.init(this);
    }

    public static Context getCustomAppContext() {
        return customAppContext;
    }

    /**
     * Parsed once from the stored JSON and kept until clearOperatorSettings. Never throws: when
     * nothing usable is stored, the defaults of OperatorSettings() are returned (and not kept).
     */
    public synchronized OperatorSettings getOperatorSettings() {
        if (operatorSettings == null) {
            try {
                operatorSettings = new OperatorSettings(new JSONObject(ApplicationSettings.getOperatorSettings(this)));
            } catch (Exception e) {
                PLog.e(TAG, "No stored operator settings, using defaults :: " + e.getMessage());
                return new OperatorSettings();
            }
        }
        return operatorSettings;
    }

    public synchronized void clearOperatorSettings() {
        operatorSettings = null;
    }

    /**
     * The Activity the app lands on, worked out by LandingPage on first use after each reset.
     */
    public static synchronized Class<?> getLandingPage() {
        if (landingPage == null) {
            landingPage = LandingPage.getDefault();
        }
        return landingPage;
    }

    public static synchronized void resetLandingPage() {
        landingPage = null;
    }
}

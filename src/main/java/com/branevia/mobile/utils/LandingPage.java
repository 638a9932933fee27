/*
 * Stores which screen the app opens on, as the ordinal of a Page constant in a "LandingPage"
 * SecurePreferences store, and maps pages to activity classes and titles. getDefaultOrNull picks a
 * login-based default when nothing is stored, rejects ROUTE_PLANNER when the operator has the
 * planner disabled, and rejects ROUTE_SELECTOR in every case; getDefault turns that null into the
 * ticket manager. isLandingPage compares against getDefault, and showLandingTip records each
 * activity's simple name in a stored JSON object so its tip appears once. purge clears both the
 * chosen page and the tip record.
 */
package com.branevia.mobile.utils;

import android.app.Activity;
import android.content.Context;

import com.branevia.mobile.R;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.activities.IFRoutePlanner;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.activities.IFTransitSessionActivity;
import com.branevia.mobile.activities.IFTransitTicketManagerActivity;
import com.branevia.mobile.i18n.StringUtil;

import org.json.JSONObject;

public class LandingPage {
    private static final String SETTINGS_NAME = "LandingPage";
    private static final String DEFAULT_LANDING_PAGE = "DEFAULT_LANDING_PAGE";
    private static final String LANDING_TIP_SHOWN = "LANDING_TIP_SHOWN";

    /**
     * Used only when nothing is stored; "logged in" means a parker id exists and a PIN has been
     * set.
     */
    public static final Page DEFAULT_LOGGED_IN = Page.TICKET_MANAGER;
    public static final Page DEFAULT_NO_LOGIN = Page.ROUTE_PLANNER;

    private static SecurePreferences getSecurePreferences() {
        return new SecurePreferences(TransitApplication.getCustomAppContext(), SETTINGS_NAME, "YOUR_SECURE_PREFERENCES_KEY", true);
    }

    // NULL means nothing is set...
    public static boolean hasDefault() {
        // True whenever any value is stored, even a page that getDefaultOrNull would reject.
        return getSecurePreferences().getString(DEFAULT_LANDING_PAGE, null) != null;
    }

    public static Page getDefaultOrNull() {
        Context context = TransitApplication.getCustomAppContext();

        String storedValue = getSecurePreferences().getString(DEFAULT_LANDING_PAGE, null);
        boolean isLoggedIn = ApplicationSettings.getParkerId(context) != null && ApplicationSettings.getHasPin(context);
        // The stored text is an ordinal index into Page.values(), e.g. "2" maps to ROUTE_PLANNER,
        // so reordering or inserting constants changes what existing stored values mean.
        Page page = storedValue == null ? (isLoggedIn ? DEFAULT_LOGGED_IN : DEFAULT_NO_LOGIN) : Page.values()[Integer.parseInt(storedValue)];

        boolean routePlannerEnabled = IFToolBox.getOperatorSettings(context).getTransitRoutePlannerEnabled() == 1;
        // ROUTE_SELECTOR has no class in getClassFor, and the planner needs the operator setting
        // equal to 1.
        if((page == Page.ROUTE_PLANNER && !routePlannerEnabled) || page == Page.ROUTE_SELECTOR) {
            return null;
        }

        return page;
    }
    public static Class getDefault() {
        Page defaultPage = getDefaultOrNull();
        // Because getDefaultOrNull never returns ROUTE_SELECTOR, the only page getClassFor maps to
        // null, this method always returns a class.
        return defaultPage == null ? IFTransitTicketManagerActivity.class : getClassFor(defaultPage);
    }

    public static void setDefault(Page page) {
        switch(page) {
            // Each page is stored as its ordinal in text form, e.g. ACTIVE_TICKETS as "1".
            case TICKET_MANAGER: getSecurePreferences().put(DEFAULT_LANDING_PAGE, String.valueOf(Page.TICKET_MANAGER.ordinal())); break;
            case ACTIVE_TICKETS: getSecurePreferences().put(DEFAULT_LANDING_PAGE, String.valueOf(Page.ACTIVE_TICKETS.ordinal())); break;
            case ROUTE_PLANNER: getSecurePreferences().put(DEFAULT_LANDING_PAGE, String.valueOf(Page.ROUTE_PLANNER.ordinal())); break;
            case ROUTE_SELECTOR: getSecurePreferences().put(DEFAULT_LANDING_PAGE, String.valueOf(Page.ROUTE_SELECTOR.ordinal())); break;
            default: purge(); break;
        }
    }

    public static Class getClassFor(Page page) {
        switch(page) {
            case TICKET_MANAGER: return IFTransitTicketManagerActivity.class;
            case ACTIVE_TICKETS: return IFTransitSessionActivity.class;
            case ROUTE_PLANNER: return IFRoutePlanner.class;
            default: return null;
        }
    }

    public static String getTitleFor(Page page) {
        switch(page) {
            case TICKET_MANAGER: return StringUtil.getString(R.string.info_first_ticket_wallet_activity_title);
            case ACTIVE_TICKETS: return StringUtil.getString(R.string.info_first_session_activity_title);
            case ROUTE_PLANNER: return StringUtil.getString(R.string.info_first_map_activity_title);
            default: return null;
        }
    }

    public static boolean isLandingPage(Activity activity) {
        Class landingClass = getDefault();
        // Compares exact classes, so a subclass of the landing activity does not count as the
        // landing page.
        return activity != null && activity.getClass().equals(landingClass);
    }

    public static boolean isLandingPage(Class activity) {
        Class landingClass = getDefault();
        return activity != null && activity.equals(landingClass);
    }

    public static void showLandingTip(Activity activity) {
        Context context = activity;
        String sessionKey = ApplicationSettings.getSessionKey(context);
        if(sessionKey == null) {
            // Tip is only shown to logged-in users
            return;
        }

        // JSON object keyed by activity simple name, with true for each activity that has already
        // been handled.
        String json = getSecurePreferences().getString(LANDING_TIP_SHOWN, null);

        try {
            JSONObject tipShown = json == null ? new JSONObject() : new JSONObject(json);
            if(!tipShown.optBoolean(activity.getClass().getSimpleName(), false)) {
                // The landing page itself shows no tip but is still marked as seen, so it will not
                // show the tip later even if the default page changes.
                if(!LandingPage.isLandingPage(activity)) {
                    IFToolBox.showTip(activity, StringUtil.getString(R.string.info_first_default_landing_tip));
                }

                tipShown.put(activity.getClass().getSimpleName(), true);
                getSecurePreferences().put(LANDING_TIP_SHOWN, tipShown.toString());
            }
        }
        catch(Exception e) {
            // A JSON error is logged and the stored tip record stays as it was.
            PLog.e("LandingPage", "Error while showing landing Tip");
        }
    }

    public static void purge() {
        // Removes both the default page and the tip record, after which hasDefault is false.
        getSecurePreferences().clear();
    }

    public enum Page {
        TICKET_MANAGER,
        ACTIVE_TICKETS,
        ROUTE_PLANNER,
        ROUTE_SELECTOR
    }

}

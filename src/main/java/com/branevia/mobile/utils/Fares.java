/*
 * Loads fare definitions from the API and caches their JSON by route in a separate "BraneViaFares"
 * SecurePreferences store; also fetches route-based classes for distance-based fares and remembers
 * the user's last fare selection. getFares serves from the cache when hasValidCache matches the
 * route and the stored JSON is non-empty; otherwise it calls API.getFares and, on status 200 with
 * a non-empty array, stores the JSON, the route and the load metadata together. Network, status
 * and parse failures return null instead of throwing. invalidateCache nulls the three cache keys
 * but leaves the last-selection keys alone.
 */
package com.branevia.mobile.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.models.Fare;
import com.branevia.mobile.models.RouteBasedFare;
import com.branevia.mobile.models.Ticket;

import org.json.JSONObject;

public class Fares {
    /**
     * Last-selection values are stored as strings; a missing quantity reads back as -1.
     */
    protected static final String KEY_LAST_FARE_ID = "l_fare_id";
    protected static final String KEY_LAST_FARE_TYPE_ID = "l_fare_type_id";
    protected static final String KEY_LAST_QUANTITY = "l_fare_quantity";
    protected static final String KEY_LAST_SOURCE = "l_fare_source";
    protected static final String KEY_LAST_DESTINATION = "l_fare_dest";

    private final static String CACHED_ROUTE = "CACHED_ROUTE";
    private final static String CACHED_TIME = "CACHED_TIME";
    private final static String CACHED_FARE_JSON = "CACHED_FARE_JSON";

    /**
     * 10 * 60 * 1000 milliseconds is 600,000 ms, ten minutes.
     */
    protected static final long CACHE_TIMEOUT = 10 * 60 * 1000;

    private static final String SETTINGS_NAME = "BraneViaFares";

    /**
     * We cache fares by route,
     * if the route has changed since we last fetched fares
     * then we try to actually perform the request.
     *
     * @param route
     * @return true if cached fares exist for the given route
     */
    public static boolean hasValidCache(final String route) {
        // A null route matches only a null cached route; otherwise the match is exact, e.g. "A-B"
        // against cached "A-B" holds while "A-C" does not. Empty or missing JSON gives false
        // whatever the route.
        String cachedJson = getCachedFareJson();
        String cachedRoute = getCachedRoute();
        String cachedTime = getCachedTime();

        final boolean validRoute = route == null ? cachedRoute == null : route.equals(cachedRoute);

        return !TextUtils.isEmpty(cachedJson) && validRoute;
    }

    public static Fare[] getFares(final String route) {
        Gson gson = IFToolBox.newGson();
        Context context = TransitApplication.getCustomAppContext();

        // On the cached path a parse failure is logged and null returned; no network fetch is
        // tried as a fallback.
        if (hasValidCache(route)) {
            String cachedFareJson = getCachedFareJson();
            if(cachedFareJson != null) {
                try {
                    return gson.fromJson(cachedFareJson, Fare[].class);
                } catch (Exception e) {
                    PLog.e("Error while serving from cache :: " + e.getMessage());
                    return null;
                }
            }

            return null;
        }
        else {
            // Fare Type Info
            APIResponse fareResp = API.getFares(String.valueOf(ApplicationSettings.getOperatorId(context)), ApplicationSettings.getSessionKey(context));
            if(fareResp == null || fareResp.response == null) {
                return null;
            }

            try {
                JSONObject response = fareResp.response;
                // optInt gives 0 when "status" is absent, so a reply without a status counts as
                // failure.
                if(response.optInt("status") == 200) {
                    String data = response.getJSONArray("data").toString();
                    Fare[] fares = gson.fromJson(data, Fare[].class);

                    // An empty fare array is neither cached nor returned, so the next call goes to
                    // the network again; the route stored is the argument as given, which may be
                    // null.
                    if (fares != null && fares.length > 0) {
                        setCachedFareJson(data);
                        setCachedRoute(route);
                        setCachedTime(IFToolBox.getLastLoadMeta());
                        return fares;
                    }
                }
            } catch (Exception e) {
                PLog.e("Error while fetching fares! " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Only distance-based fares trigger a request; the classes are read from data.classes, and a
     * non-200 status, an empty array or any parse error returns null.
     */
    public static RouteBasedFare[] fetchRouteInfo(Fare fare) {
        if(fare.isDistanceBased()) {
            Gson gson = IFToolBox.newGson();
            Context context = TransitApplication.getCustomAppContext();

            APIResponse rbFareResp = API.getRiderClassRouteInfo(fare.getId(), ApplicationSettings.getSessionKey(context));
            if(rbFareResp == null || rbFareResp.response == null) {
                return null;
            }

            try {
                if(rbFareResp.response.optInt("status") == 200) {
                    String data = rbFareResp.response.getJSONObject("data").getJSONArray("classes").toString();
                    RouteBasedFare[] routeBasedFares = gson.fromJson(data, RouteBasedFare[].class);
                    return routeBasedFares == null || routeBasedFares.length == 0 ? null : routeBasedFares;
                }
            } catch (Exception e) {
                PLog.e("Error while fetching fare route info for FareID " + fare.getId() + ", :: " + e.getMessage());
            }
        }

        return null;
    }

    public static Ticket extractTicket(Fare fare, String ticketId)
    {
        // Returns the first ticket whose id equals ticketId, or null if none does; a null ticketId
        // never matches.
        for(Ticket ticket: fare.getTickets()){
            if(ticket.getId().equals(ticketId) )
                return ticket;
        }
        return null;
    }

    // Main Prefs
    private static SecurePreferences getSecurePreferences() {
        return new SecurePreferences(TransitApplication.getCustomAppContext(), SETTINGS_NAME, "YOUR_SECURE_PREFERENCES_KEY", true);
    }

    private static void setCachedRoute(String route) {
        Fares.getSecurePreferences().put(CACHED_ROUTE, route);
    }

    private static String getCachedRoute() {
        return Fares.getSecurePreferences().getString(CACHED_ROUTE, null);
    }

    private static void setCachedTime(String loadMeta) {
        Fares.getSecurePreferences().put(CACHED_TIME, loadMeta);
    }

    private static String getCachedTime() {
        return Fares.getSecurePreferences().getString(CACHED_TIME, null);
    }

    private static void setCachedFareJson(String json) {
        Fares.getSecurePreferences().put(CACHED_FARE_JSON, json);
    }

    private static String getCachedFareJson() {
        return Fares.getSecurePreferences().getString(CACHED_FARE_JSON, null);
    }

    public static String fetchLastSelectedFareID() {
        return getSecurePreferences().getString(KEY_LAST_FARE_ID, null);
    }

    public static String fetchLastSelectedFareTypeID() {
        return getSecurePreferences().getString(KEY_LAST_FARE_TYPE_ID, null);
    }

    public static int fetchLastSelectedQuantity() {
        // The "-1" default makes a missing quantity read as -1; stored text that is not an integer
        // makes parseInt throw.
        String quantity = getSecurePreferences().getString(KEY_LAST_QUANTITY, "-1");
        return Integer.parseInt(quantity);
    }

    public static String fetchLastSelectedRouteStartID() {
        return getSecurePreferences().getString(KEY_LAST_SOURCE, null);
    }

    public static String fetchLastSelectedRouteDestinationID() {
        return getSecurePreferences().getString(KEY_LAST_DESTINATION, null);
    }

    /**
     * Each field is a separate write; a null quantity is stored as null instead of the text
     * "null".
     */
    public static void storeLastFareData(String fareId, String fareTypeId, String source, String destination, Integer quantity) {
        getSecurePreferences().put(KEY_LAST_FARE_ID, fareId);
        getSecurePreferences().put(KEY_LAST_FARE_TYPE_ID, fareTypeId);
        getSecurePreferences().put(KEY_LAST_SOURCE, source);
        getSecurePreferences().put(KEY_LAST_DESTINATION, destination);
        getSecurePreferences().put(KEY_LAST_QUANTITY, quantity == null ? null : String.valueOf(quantity));
    }

    /**
     * With the JSON nulled, hasValidCache returns false, so the next getFares call goes to the
     * API.
     */
    public static void invalidateCache() {
        setCachedRoute(null);
        setCachedTime(null);
        setCachedFareJson(null);
    }
}

package com.branevia.mobile.map.utils;

import android.app.Activity;
import android.content.Context;

import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.ServerCallback;
import com.branevia.mobile.utils.ApplicationSettings;

import java.util.HashMap;

/**
 * Geocoding through the backend: place details by place id, address to location and location to
 * address. Each call runs on its own worker thread and reports on that thread: onSuccess when a
 * body arrived (whatever its status), onFailure when the request brought none.
 */
public class GeoHelper {

    public static void getPlacesDetail(Activity activity, String placeId, ServerCallback<APIResponse> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("placeid", placeId);
        fetch(activity, "getPlacesDetail", params, callback);
    }

    public static void getLocationFromAddresses(Activity activity, String address, ServerCallback<APIResponse> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("address", address);
        fetch(activity, "getLocationFromAddresses", params, callback);
    }

    /**
     * The point goes out as latitude/longitude: lat and lng are the device position that every
     * request carries.
     */
    public static void getAddressesFromLocations(Activity activity, String lat, String lng, ServerCallback<APIResponse> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("latitude", lat);
        params.put("longitude", lng);
        fetch(activity, "getAddressesFromLocations", params, callback);
    }

    static void fetch(Context context, final String function, final HashMap<String, String> params,
                      final ServerCallback<APIResponse> callback) {
        final String sessionKey = ApplicationSettings.getSessionKey(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                APIResponse response = API.callApiFunction(function, params, sessionKey);
                if (response.response != null) callback.onSuccess(response);
                else callback.onFailure(response);
            }
        }).start();
    }
}

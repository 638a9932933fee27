package com.branevia.mobile.map.utils;

import android.content.Context;

import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.ServerCallback;

import java.util.HashMap;

/**
 * Fetches the route planner's journeys (fromCoords, toCoords, departureTime in epoch seconds,
 * leaveMode) from the backend's getRoutes function; "data" holds the routes. Reports on a worker
 * thread like GeoHelper.
 */
public class RouteDataHandler {

    /**
     * @param tag unused; callers pass null
     */
    public void getData(Context context, HashMap<String, String> params, Object tag, ServerCallback<APIResponse> callback) {
        GeoHelper.fetch(context, "getRoutes", new HashMap<>(params), callback);
    }
}

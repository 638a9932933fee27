/*
 * Wraps a route lookup reply: a status string and an array of GMRoute entries under "data".
 */
package com.branevia.mobile.models;

public class GMRouteAPIResponse {

    GMRoute[] data;
    String status;

    public GMRoute[] getRoutes() {
        return data;
    }

    public String getStatus() {
        return status;
    }

    public boolean hasRoutes() {
        return data.length > 0;
    }

    public boolean hasDeparture() {
        // Checks only the first leg of the first route; any departure time there counts.
        return hasRoutes() && getRoutes()[0].hasLegs() && getRoutes()[0].getLegs()[0].getDepartureTime() != null;
    }
}

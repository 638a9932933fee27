/*
 * Holds one GMRoute.Location, read from JSON or set through its setter.
 */
package com.branevia.mobile.models;

public class Geometry {
    GMRoute.Location location;

    public GMRoute.Location getLocation() {
        return location;
    }

    public void setLocation(GMRoute.Location location) {
        this.location = location;
    }
}

/*
 * Holds a route colour string and an array of shapes, each carrying one polyline string, all
 * filled by Gson.
 */
package com.branevia.mobile.models;

import com.google.gson.annotations.SerializedName;

public class LineShape {
    @SerializedName("route_id")
    Shape[] shapes;

    @SerializedName("route_color")
    String routeColor;

    public String getRouteColor() {
        return routeColor;
    }

    public Shape[] getShapes() {
        return shapes;
    }

    public class Shape {
        String polyline;

        public String getPolyline() {
            return polyline;
        }
    }
}

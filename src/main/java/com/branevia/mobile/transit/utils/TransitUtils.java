/*
 * Picks a transit drawable from a vehicle type string and theme flag.
 */
package com.branevia.mobile.transit.utils;

import com.branevia.mobile.R;

public class TransitUtils {

    /**
     * type must be non-null, since switching on null throws. Only BUS depends on the theme;
     * unknown types get the dark bus image.
     */
    public static int getTransitImageForType(String type, boolean is_dark_theme) {
        int id = R.drawable.transit_train;

        switch (type) {
            case "BUS":
                if (!is_dark_theme) {
                    id = R.drawable.transit_bus;
                } else {
                    id = R.drawable.transit_bus_dark;
                }
                break;
            case "TRAIN":
            case "SUBWAY":
                id = R.drawable.transit_train;
                break;
            default:
                id = R.drawable.transit_bus_dark;
                break;
        }

        return id;
    }
}

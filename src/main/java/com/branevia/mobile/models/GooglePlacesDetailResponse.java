package com.branevia.mobile.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the server's place-detail reply: a status (200 when found) and the place.
 */
public class GooglePlacesDetailResponse {

    int status;

    GooglePlacesDetail data;

    public int getStatus() {
        return status;
    }

    public GooglePlacesDetail getData() {
        return data;
    }

    /**
     * A place: its formatted address and its location. Geocoding replies hold a list of these.
     */
    public static class GooglePlacesDetail {
        @SerializedName("formatted_address")
        String formattedAddress;

        Geometry geometry;

        public String getFormattedAddress() {
            return formattedAddress;
        }

        public Geometry getGeometry() {
            return geometry;
        }
    }
}

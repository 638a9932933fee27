package com.branevia.mobile.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a places autocomplete reply: the predictions for the text typed.
 */
public class GoogleAutocompleteResult {

    GooglePredictionResult[] predictions;

    public GooglePredictionResult[] getPredictions() {
        return predictions;
    }

    /**
     * One suggested place: its readable description and the id to look its details up with.
     * Also kept in the search history as JSON.
     */
    public static class GooglePredictionResult {
        String description;

        @SerializedName("place_id")
        String placeId;

        public String getDescription() {
            return description;
        }

        public String getPlaceId() {
            return placeId;
        }
    }
}

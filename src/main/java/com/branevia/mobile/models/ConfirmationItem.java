/*
 * Holds one confirmation row as two label/value pairs, a full pair and a short pair, filled by
 * Gson from lowercase JSON keys and read through plain getters.
 */
package com.branevia.mobile.models;

import com.google.gson.annotations.SerializedName;

public class ConfirmationItem {

    @SerializedName("namelabel")
    private String nameLabel;

    @SerializedName("namevalue")
    private String nameValue;

    /**
     * The short pair is a separate set of fields, and nothing here falls back to the full pair
     * when it is absent.
     */
    @SerializedName("shortnamelabel")
    private String shortLabel;

    @SerializedName("shortnamevalue")
    private String shortValue;

    public String getNameLabel() {
        return nameLabel;
    }

    public String getNameValue() {
        return nameValue;
    }

    public String getShortLabel() {
        return shortLabel;
    }

    public String getShortValue() {
        return shortValue;
    }
}

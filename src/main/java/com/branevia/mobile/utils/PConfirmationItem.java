/*
 * Holds one label/value pair read from the "namelabel" and "namevalue" keys of a JSON object, with
 * a missing key leaving its field null.
 */
package com.branevia.mobile.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PConfirmationItem {

    private String label;
    private String value;

    public PConfirmationItem(JSONObject config) throws JSONException {
        label = config.has("namelabel") ? config.getString("namelabel") : null;
        value = config.has("namevalue") ? config.getString("namevalue") : null;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}

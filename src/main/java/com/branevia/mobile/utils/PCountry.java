/*
 * Builds a location from JSON, and optString makes both the ISO code and the inherited name an
 * empty string, not null, when the key is missing.
 */
package com.branevia.mobile.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PCountry extends PLocation {
    private String isoCode;

    public PCountry(JSONObject countryObject) throws JSONException {
        super();
        isoCode = countryObject.optString("iso_code");
        name = countryObject.optString("name");
    }

    public String getIsoCode() {
        return isoCode;
    }
}

/*
 * Parses a session JSON object into typed fields and keeps the raw JSON text, which toString
 * returns. Optional scalar keys become null when absent. Operator settings are built only from a
 * nested "zone_data.operator_settings" object. Each object entry of "confirmationitems" becomes a
 * PConfirmationItem.
 */
package com.branevia.mobile.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PSession {

    public final static String TAG = "PSession";
    private String sessionData;
    private OperatorSettings operatorSettings;
    private String lat;
    private String exitTimeUTC;
    private String enablereminders;
    private List<PConfirmationItem> confirmationItems;
    private JSONArray jsonConfirmationItems;
    private Integer entryId;

    public PSession(JSONObject jsonSessionData) throws JSONException {
        confirmationItems = new ArrayList<>();
        this.sessionData = jsonSessionData.toString();
        // has() guards each read, so a missing key gives null. Android's getInt coerces numeric
        // strings, so "42" becomes 42.
        this.entryId = jsonSessionData.has("entryid") ? jsonSessionData.getInt("entryid") : null;
        this.exitTimeUTC = jsonSessionData.has("exittime_utc") ? jsonSessionData.getString("exittime_utc") : null;
        this.lat = jsonSessionData.has("lat") ? jsonSessionData.getString("lat") : null;
        this.enablereminders = jsonSessionData.has("enablereminders") ? jsonSessionData.getString("enablereminders") : null;
        this.operatorSettings = null;
        // optJSONObject returns null for a missing or non-object value, so operatorSettings stays
        // null unless both levels are objects.
        JSONObject zoneData = jsonSessionData.optJSONObject("zone_data");
        if (zoneData != null) {
            JSONObject operatorSettingsJSON = zoneData.optJSONObject("operator_settings");

            if (operatorSettingsJSON != null) {
               this.operatorSettings = new OperatorSettings(operatorSettingsJSON);
            }
        }
        this.jsonConfirmationItems = jsonSessionData.optJSONArray("confirmationitems");

        if(this.jsonConfirmationItems != null && this.jsonConfirmationItems.length() > 0){
            PConfirmationItem localConfItem;
            for(int i = 0;i < this.jsonConfirmationItems.length(); i++){
                // Entries that are not objects are skipped, so the list can be shorter than the
                // array.
                JSONObject confItem = this.jsonConfirmationItems.optJSONObject(i);
                if(confItem != null){
                    localConfItem = new PConfirmationItem(confItem);
                    confirmationItems.add(localConfItem);
                }
            }
        }
    }

    @Override
    public String toString() {
        return this.sessionData;
    }

    public int getEntryId() {
        return this.entryId;
    }

    public String getLat() {
        return this.lat;
    }

    public String getEnablereminders() {
        return this.enablereminders;
    }

    public OperatorSettings getOperatorSettings () { return this.operatorSettings; }

    public String getExittimeInUTC() {
        return this.exitTimeUTC;
    }
}

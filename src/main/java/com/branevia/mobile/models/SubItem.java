/*
 * Builds a named group of ConfirmationItem lines from a JSON object, reading "name" and converting
 * each object in the "items" array with Gson.
 */
package com.branevia.mobile.models;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named group of label/value lines inside a history entry ("historysubitems").
 */
public class SubItem {

    private String name;
    private List<ConfirmationItem> items;

    public SubItem(JSONObject objectContainingValues) throws JSONException {
        // A missing "name" key leaves the name null rather than throwing.
        if (objectContainingValues.has("name")) {
            this.name = objectContainingValues.getString("name");
        } else {
            this.name = null;
        }
        // The list is always created, so getItems never returns null; a missing or empty "items"
        // array gives an empty list.
        this.items = new ArrayList<>();
        JSONArray array = objectContainingValues.has("items") ? objectContainingValues.getJSONArray("items") : null;
        if(array != null && array.length() > 0){
            for(int i = 0; i < array.length(); i++){
                // optJSONObject returns null for entries that are not objects, so such entries are
                // skipped silently.
                JSONObject eachObject = array.optJSONObject(i);
                if(eachObject != null)
                    this.items.add(new Gson().fromJson(eachObject.toString(), ConfirmationItem.class));
            }
        }
    }

    public String getName() {
        return name;
    }

    public List<ConfirmationItem> getItems() {
        return items;
    }
}

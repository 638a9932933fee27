package com.branevia.mobile.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PSubItem {

    private String name;
    private List<PConfirmationItem> items;

    /**
     * Builds one entry from JSON; a missing "name" leaves the name null rather than failing.
     */
    public PSubItem(JSONObject objectContainingValues) throws JSONException {
        if (objectContainingValues.has("name")) {
            this.name = objectContainingValues.getString("name");
        } else {
            this.name = null;
        }
        // items is never null; with no "items" key or an empty array it stays an empty list.
        this.items = new ArrayList<>();
        JSONArray array = objectContainingValues.has("items") ? objectContainingValues.getJSONArray("items") : null;
        if(array != null && array.length() > 0){
            for(int i = 0; i < array.length(); i++){
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array.
                JSONObject eachObject = array.optJSONObject(i);
                if(eachObject != null)
                    this.items.add(new PConfirmationItem(eachObject));
            }
        }
    }

    public String getName() {
        return name;
    }

    public List<PConfirmationItem> getItems() {
        return items;
    }
}

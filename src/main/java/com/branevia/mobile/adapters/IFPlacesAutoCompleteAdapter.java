/*
 * Feeds an autocomplete text field with place predictions fetched over HTTP. Android's Filter runs
 * performFiltering off the main thread. There, autoComplete builds a query URL, reads the whole
 * JSON reply and turns its predictions into objects with Gson. publishResults then swaps
 * resultList on the main thread and notifies the list. getCount, getItem and getView all read
 * resultList, which is null after an empty or failed lookup.
 */
package com.branevia.mobile.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.gson.Gson;
import com.branevia.mobile.R;
import com.branevia.mobile.models.GoogleAutocompleteResult;
import com.branevia.mobile.models.GoogleAutocompleteResult.GooglePredictionResult;
import com.branevia.mobile.utils.PLog;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IFPlacesAutoCompleteAdapter extends ArrayAdapter<GoogleAutocompleteResult.GooglePredictionResult> implements Filterable {

    private static final String LOG_TAG = "IFPlacesAutoComplete";

    /**
     * The endpoint is built from the build's base URL plus the place path, the autocomplete type
     * and the JSON output suffix.
     */
    private static final String PLACES_API_BASE = com.branevia.mobile.BuildConfig.API_BASE_URL + "maps/api/place";
    private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
    private static final String OUT_JSON = "/json";

    private static final String API_KEY = "YOUR_GOOGLE_PLACES_API_KEY";

    /**
     * Replaced as a whole on each filter result rather than edited, and set to null when a lookup
     * returns nothing.
     */
    private List<GooglePredictionResult> resultList = new ArrayList<GooglePredictionResult>();

    public IFPlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public IFPlacesAutoCompleteAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.places_list_item, parent, false);
        }

        // Any failure while binding the row, such as a null list or description, is logged with
        // the current result count, and the row is returned unchanged.
        try {

            // split the description into title and subtitle at the first ","
            String[] addresses = getItem(position).getDescription().split(",", 2);
            TextView tl = (TextView) convertView.findViewById(R.id.result_title);
            TextView st = (TextView) convertView.findViewById(R.id.result_sub_title);

            // For example, "Main St, Springfield, IL" gives the title "Main St" and the subtitle
            // "Springfield, IL". A description with no comma leaves the subtitle empty.
            tl.setText(addresses[0].trim());
            if (addresses.length > 1) {
                st.setText(addresses[1].trim());
            } else {
                st.setText("");
            }
        }
        catch (Exception ex) {
            PLog.e(LOG_TAG, "Error: " + ex.getMessage());
            PLog.e(LOG_TAG, "has result: " + (resultList == null ? "NO" : resultList.size()));
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return resultList == null ? 0 : resultList.size();
    }

    @Override
    public GooglePredictionResult getItem(int position) {
        // Throws when resultList is null or the position is out of range; getCount returns 0 in
        // the null case.
        return resultList.get(position);
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint yields zero results, which publishResults handles the same way
                // as a failed lookup.
                if (constraint != null) {
                    // Retrieve the autocomplete results.
                    filterResults.values = autoComplete(constraint.toString());

                    // Assign the data to the FilterResults
                    filterResults.count = filterResults.values == null ? 0 : ((List<GooglePredictionResult>) filterResults.values).size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Zero results or a null value list set resultList to null and invalidate the
                // view, rather than sending a change notice.
                if (results != null && results.count > 0) {
                    resultList = (List<GooglePredictionResult>) results.values;
                    notifyDataSetChanged();
                } else {
                    resultList = null;
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    private List<GooglePredictionResult> autoComplete(String input) {
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            StringBuilder sb = new StringBuilder(PLACES_API_BASE + TYPE_AUTOCOMPLETE + OUT_JSON);
            sb.append("?key=" + API_KEY);
            // only results in the US are requested
            sb.append("&components=country:us");
            // The input is URL-encoded as UTF-8 so that spaces and punctuation survive in the
            // query string.
            sb.append("&input=" + URLEncoder.encode(input, "utf8"));

            URL url = new URL(sb.toString());
            conn = (HttpURLConnection)url.openConnection();
            // This blocks until the server answers, which the filter's worker thread allows.
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Error processing Places API URL", e);
            return null;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error connecting to Places API", e);
            return null;
        } finally {
            // The connection is released on every path, including the early returns for URL and
            // connection errors.
            if (conn != null) {
                conn.disconnect();
            }
        }

        try {
            // Make sure the response is JSON holding a "predictions" array
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            // getJSONArray throws JSONException when the key is absent or not an array, so a reply
            // without predictions returns null and never reaches Gson.
            jsonObj.getJSONArray("predictions");

            Gson gson = new Gson();
            GoogleAutocompleteResult googleResult = gson.fromJson(jsonResults.toString(), GoogleAutocompleteResult.class);
            return Arrays.asList(googleResult.getPredictions());

        } catch (JSONException e) {
            Log.e(LOG_TAG, "Cannot process JSON results", e);
        }

        return null;
    }

    public List<GooglePredictionResult> getResultList() {
        return resultList;
    }

    /**
     * Swaps the list without notifying, so the view changes only at the next notify call or filter
     * result.
     */
    public void setResultList(ArrayList<GooglePredictionResult> resultList) {
        this.resultList = resultList;
    }
}

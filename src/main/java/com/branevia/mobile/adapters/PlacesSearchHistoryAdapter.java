/*
 * Displays previous place search predictions as a plain text list, one description per row. The
 * adapter holds the list reference directly, so getCount, getItem and getView all read whichever
 * list was last passed to the constructor or to setHistory.
 */
package com.branevia.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.models.GoogleAutocompleteResult;

import java.util.List;

public class PlacesSearchHistoryAdapter extends BaseAdapter {

    Context context;
    List<GoogleAutocompleteResult.GooglePredictionResult> history;

    public PlacesSearchHistoryAdapter(
        Context context,
        int resource,
        List<GoogleAutocompleteResult.GooglePredictionResult> results
    ) {
        this.context = context;
        this.history = results;
    }

    @Override
    public int getCount() {
        return history.size();
    }

    @Override
    public Object getItem(int position) {
        return history.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids follow list order rather than the prediction
        // itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // No recycled view, inflate a new layout
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.search_history_item, parent, false);
        }

        // The cast is needed because BaseAdapter's getItem returns Object; only the description is
        // shown.
        GoogleAutocompleteResult.GooglePredictionResult studentItem = (GoogleAutocompleteResult.GooglePredictionResult) getItem(position);

        String description = studentItem.getDescription();

        TextView tv = view.findViewById(R.id.history_item);
        tv.setText(description);


        return view;
    }

    public  List<GoogleAutocompleteResult.GooglePredictionResult> getHistory() {
        return history;
    }

    /**
     * Only swaps the reference. The caller must call notifyDataSetChanged for the list to redraw
     * with the new history.
     */
    public void setHistory(List<GoogleAutocompleteResult.GooglePredictionResult> history) {
        this.history = history;
    }
}

/*
 * Base class for spinners backed by a fixed array, where subclasses only supply the row text
 * through getSpinnerRowContent. The array is kept in a field rather than handed to ArrayAdapter,
 * so getCount and getItem read it directly. The collapsed view and the dropdown rows are both
 * built from getItem, each with its own layout.
 */
package com.branevia.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.branevia.mobile.R;

public abstract class SpinnerAdapter<Type> extends ArrayAdapter<Type> {
    private final Type[] items;

    public SpinnerAdapter(Context context, Type[] items) {
        // The superclass receives no items, which is why getCount and getItem are overridden to
        // use the field.
        super(context, R.layout.transit_spinner_row);
        this.items = items;
    }

    @Override
    public int getCount() {
        return (items == null) ? 0 : items.length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getItem(int position) {
        if(items != null){
            if(position > 0 && position > items.length){
                return null;
            }

            return items[position];
        }
        return null;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // This method and getDropDownView are final, so subclasses cannot change the layouts. Each
        // casts the row straight to TextView, which requires the root of its layout to be a
        // TextView.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.transit_spinner_row, parent, false);
        }
        ((TextView) convertView).setText(getSpinnerRowContent(getItem(position)));
        return convertView;
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.dropdown_row, parent, false);
        }
        ((TextView) convertView).setText(getSpinnerRowContent(getItem(position)));
        return convertView;
    }

    /**
     * Gets the string to display in the spinner - always used as the initial spinner view row and for all
     * dropdown rows.
     */
    public abstract String getSpinnerRowContent(Type model);
}

package com.branevia.mobile.fragments;

/**
 * Receives a picked date or time, passed as plain ints.
 */
public interface DateTimeCallback {
    public void onDateSelected(int year, int month, int day);

    public void onTimeSelected(int hourOfDay, int minute);
}

package com.branevia.mobile.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Spinner;

/**
 * A Spinner that reports when its dropdown opens and closes, which the platform Spinner does not
 * tell us.
 */
public class CustomSpinner extends Spinner {

    public interface OnSpinnerEventsListener {

        void onSpinnerOpened(Spinner spinner);

        void onSpinnerClosed(Spinner spinner);

    }

    // mListener will be called when the drop down list of the spinner
    // cancelled or selects an item, this is also our indicator
    // that the drop down opened launched
    private OnSpinnerEventsListener mListener;
    /**
     * True from performClick until performClosedEvent runs on the next window focus regain or from
     * outside.
     */
    private boolean mOpenInitiated = false;

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, int mode) {
        super(context, mode);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyle, int mode) {
        super(context, attrs, defStyle, mode);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode) {
        super(context, attrs, defStyleAttr, defStyleRes, mode);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode, Resources.Theme popupTheme) {
        super(context, attrs, defStyleAttr, defStyleRes, mode, popupTheme);
    }



    @Override
    public boolean performClick() {
        // register that the Spinner was opened so we have a status
        // indicator for the activity(which may lose focus for some other
        // reasons)
        mOpenInitiated = true;
        // The listener hears about the open before the superclass call shows the dropdown.
        if (mListener != null) {
            mListener.onSpinnerOpened(this);
        }
        return super.performClick();
    }

    /**
     * The listener is optional; with none set, only the open flag is tracked.
     */
    public void setSpinnerEventsListener(
            OnSpinnerEventsListener onSpinnerEventsListener) {

        mListener = onSpinnerEventsListener;

    }

    /**
     * Propagate the closed Spinner event to the listener from outside.
     */
    public void performClosedEvent() {
        // Clearing the flag first keeps a later focus regain from reporting a second close.
        mOpenInitiated = false;
        if (mListener != null) {
            mListener.onSpinnerClosed(this);
        }
    }

    /**
     * A boolean flag indicating that the Spinner triggered an open event.
     *
     * @return true for opened Spinner
     */
    public boolean hasBeenOpened() {
        return mOpenInitiated;
    }

    /**
     * Losing window focus does nothing here, and a focus regain without a prior performClick is
     * ignored.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // spinner does not let us know when the dropdown has been closed
        // the workaround is to catch when the parent window focus is
        // changed and if it happened after performClick() was
        // called we assume the window lost focus because
        // the spinner dropdown was opened

        if (hasBeenOpened() && hasWindowFocus) {
            // Spinner was opened and now regained focus, which means that
            // the spinner was closed

            performClosedEvent();
            // send an accessibility event for the spinner,
            // delayed a little so that it does not get overriden by other
            // accessibility events from the spinner
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

                }
            }, 500);
        }
    }

}

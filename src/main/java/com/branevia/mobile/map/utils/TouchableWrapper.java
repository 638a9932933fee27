package com.branevia.mobile.map.utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Layout around the map view that reports a finger going down, staying down for a long press and
 * lifting to its listener. It only watches: every event still goes on to the map.
 */
public class TouchableWrapper extends FrameLayout {

    private OnTouchListener listener;

    private final Runnable longTouch = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onLongTouch();
            }
        }
    };

    public TouchableWrapper(Context context) {
        super(context);
    }

    public void setTouchListener(OnTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onTouch();
                }
                postDelayed(longTouch, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longTouch);
                if (listener != null) {
                    listener.onRelease();
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Told about touches on the wrapped view.
     */
    public interface OnTouchListener {
        void onTouch();

        void onLongTouch();

        void onRelease();
    }
}

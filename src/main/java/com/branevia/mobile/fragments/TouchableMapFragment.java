/*
 * Wraps the map view in a TouchableWrapper so that a listener can see touches on the map.
 * onCreateView nests the MapFragment's own view inside the wrapper and returns the wrapper, while
 * getView still returns the inner map view. setTouchListener works only after onCreateView has
 * created mTouchView.
 */
package com.branevia.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapFragment;
import com.branevia.mobile.map.utils.TouchableWrapper;

public class TouchableMapFragment extends MapFragment {
        private View mOriginalContentView;
        private TouchableWrapper mTouchView;

        public void setTouchListener(TouchableWrapper.OnTouchListener listener) {
                mTouchView.setTouchListener(listener);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
                mOriginalContentView = super.onCreateView(inflater, parent, savedInstanceState);
                mTouchView = new TouchableWrapper(getActivity());
                mTouchView.addView(mOriginalContentView);
                return mTouchView;
        }

        @Override
        public View getView() {
                return mOriginalContentView;
        }
}

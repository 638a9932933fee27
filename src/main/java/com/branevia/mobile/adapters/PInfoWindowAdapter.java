/*
 * Supplies a custom info window for map markers that shows only the marker title, using the
 * info_window layout. Because getInfoWindow returns a full window, the map does not fall back to
 * getInfoContents.
 */
package com.branevia.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.branevia.mobile.R;

public class PInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
	
	private static LayoutInflater inflater=null;

    public PInfoWindowAdapter(Context ctx) {
    	inflater = (LayoutInflater)ctx.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    @Override
    public View getInfoWindow(Marker marker) {
    	// Each call inflates a fresh view with no parent, since the map renders the returned view
    	// itself.
    	View v=inflater.inflate(R.layout.info_window, null);
    	
    	TextView markerName=(TextView) v.findViewById(R.id.title);
    	markerName.setText(marker.getTitle());    	
        return v;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}

// STAND-IN for com.google.android.gms:play-services-maps (Google Play services is not on this
// machine). Nothing is rendered: the map keeps what the app draws so that tests can read it back.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in marker on a map; remove takes it off the map's list of markers. Its state is transient,
 * like the real marker's handle, so that Gson passes over the models that hold a marker.
 */
public class Marker {

    private final transient List<Marker> map;
    private transient LatLng position;
    private final transient String title;
    private final transient String snippet;
    private final transient BitmapDescriptor icon;
    private transient boolean visible;
    private transient boolean draggable;

    /** Made by GoogleMap.addMarker; map is the map's list of markers, which holds this one. */
    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        visible = options.visible;
        draggable = options.draggable;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void remove() {
        map.remove(this);
    }
}

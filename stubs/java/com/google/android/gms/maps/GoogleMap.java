// STAND-IN for com.google.android.gms:play-services-maps (Google Play services is not on this
// machine). Nothing is rendered: the map keeps what the app draws so that tests can read it back.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in map: holds the markers and polylines on it and the camera position. Camera moves
 * take effect at once and tell the camera listeners; the perform* methods let a test act as the
 * user's finger on the map.
 */
public class GoogleMap {

    /** The view the map fills; its size decides the projection. */
    View view;

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);

    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraIdleListener cameraIdleListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** The polylines on the map, in the order they were added. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        move(update);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        move(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    /** Camera moves end at once, so there is never an animation to stop. */
    public void stopAnimation() {
    }

    public Projection getProjection() {
        return new Projection(camera, view == null ? 0 : view.getWidth(), view == null ? 0 : view.getHeight());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** There is no location dot to show without rendering. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    /** Info windows are never shown without rendering. */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }

    /** Test entry point: a tap on the marker. Returns whether the click listener consumed it. */
    public boolean performMarkerClick(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    /** Test entry point: a long press on the map at the given point. */
    public void performLongClick(LatLng point) {
        if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(point);
        }
    }

    /** Test entry point: the user drags a draggable marker to the given point. */
    public void performMarkerDrag(Marker marker, LatLng to) {
        if (!marker.isDraggable()) {
            return;
        }
        if (markerDragListener != null) {
            markerDragListener.onMarkerDragStart(marker);
        }
        marker.setPosition(to);
        if (markerDragListener != null) {
            markerDragListener.onMarkerDrag(marker);
            markerDragListener.onMarkerDragEnd(marker);
        }
    }

    private void move(CameraUpdate update) {
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        Projection projection = getProjection();
        camera = update.apply(camera, projection.width, projection.height);
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    /** Told when a marker is tapped; true consumes the tap. */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** Told when a marker's info window is tapped. */
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /** Told while a marker is dragged. */
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    /** Told when the map is long-pressed. */
    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    /** Told when the camera starts moving, with the reason. */
    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    /** Told when the camera has stopped moving. */
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    /** Gives the view of a marker's info window, or of its contents. */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /** Told when a camera animation ends. */
    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}

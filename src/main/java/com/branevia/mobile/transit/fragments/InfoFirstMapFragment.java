package com.branevia.mobile.transit.fragments;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.ui.IconGenerator;
import com.branevia.mobile.R;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.activities.IFActivity;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.fragments.TouchableMapFragment;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.GMRoute;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Map Fragment extending main map operations of {@link GoogleMap}.
 * This class handle the map UI and markers display.
 */
public class InfoFirstMapFragment extends TouchableMapFragment
        implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    /**
     * Length of the animated camera moves in moveCameraToCurrentLocation and moveCameraToLocation,
     * in milliseconds.
     */
    public static final int MOVE_DURATION_MS = 400;

    /**
     * {@link GoogleMap} instance shown by this fragment.
     */
    private GoogleMap map;

    /**
     * Set only by requestMapAsync before the map is requested. If the map is obtained any other
     * way this stays null, and load and marker events are not forwarded.
     */
    private InfoFirstMapCallback callBack;

    /**
     * {@link LatLng} object of user's location in longitude and latitude format.
     */
    private LatLng userLocation;

    /**
     * Latitude value to be used in main map mCentralfocus point.
     */
    private double latitude;

    /**
     * Longitude value to be used in main map mCentralfocus point.
     */
    private double longitude;

    /**
     * {@link Context} to be use by this class.
     */
    private Context context;

    /**
     * {@link OperatorSettings} object.
     */
    private OperatorSettings operatorSettings;

    /**
     * List of {@link Polyline} that stores the main route segments that a user selected to follow
     * to reach the destination.
     */
    protected ArrayList<Polyline> selectedRouteSegments = new ArrayList<Polyline>();

    /**
     * List of {@link Polyline} that stores the the stroke created around the main route that a user
     * selected to follow to reach the destination.
     */
    protected ArrayList<Polyline> segmentStrokes = new ArrayList<Polyline>();


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Context and operator settings exist only from here on. init and getCurrentLocation read
        // them, so the map must not be used before this runs.
        context = getActivity();
        operatorSettings = IFToolBox.getOperatorSettings(context);
    }

    /**
     * Called when the asynchronously requested {@link GoogleMap} is ready to be used.
     * Initializes the map and notifies the callback.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored and configured before the callback fires, so onMapLoaded can use
        // getGoogleMap straight away.
        this.map = googleMap;
        init();
        if (callBack != null) {
            callBack.onMapLoaded();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false lets the map run its default click handling, which centers on the marker
        // and shows its info window. The callback returns true to suppress that.
        if (callBack != null) return callBack.onMarkerClicked(marker);
        return false;
    }

    /**
     * Helper method to set up the {@link GoogleMap} UI options and move the camera
     * to the user's location.
     */
    public void init() {

        // Does nothing until onMapReady has stored the map.
        if (map != null) {
            map.setOnMarkerClickListener(this);


            //Setup the mzoom controls
            map.getUiSettings().setZoomControlsEnabled(false);

            //Check for location permission before enabling the my location options
            if (IFToolBox.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // The blue location dot is shown but the built-in button is hidden.
                // setMyLocationEnabled throws a SecurityException without the location permission,
                // which is why the check comes first.
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.setMyLocationEnabled(true);
            }

            if (getUserLocation() != null) {
                // Zoom level 15 is used for every jump to a single location in this class.
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(getUserLocation(), 15);
                map.moveCamera(cu);
            }
        }


    }


    /**
     * Gets a instance of {@link GoogleMap} used in this fragment.
     *
     * @return {@link GoogleMap} object
     */
    public GoogleMap getGoogleMap() {
        return map;
    }


    /**
     * Perfom a camera action to animate the camera position back to user's position
     * automatically. This camera action will auto adjust the zoom scale to a desired
     * scale based on {@link GoogleMap} definitions.
     */
    public void moveCameraToCurrentLocation() {
        //check android permission level before trying to getLocation
        //if don't have permissions reqest them
        if (!IFToolBox.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The permission request is asynchronous, so the camera move below runs at once.
            // Without a fix it falls back to the stored or operator default location.
            IFToolBox.requestPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION, true, StringUtil.getString(R.string.if_permission_loc));


        }

        //get the cameras current location and move to that
        if (map != null) {
            // A location given through setUserLocation takes precedence over the looked-up one.
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom((userLocation == null) ?
                    getCurrentLocation() : userLocation, 15);
            map.animateCamera(cu, MOVE_DURATION_MS, null);
        }
    }

    /**
     * Move camera to a different point.
     *
     * @param point {@link LatLng}
     */
    public void moveCameraToLocation(LatLng point) {
        if (map == null) {
            return;
        }
        //get the cameras current location and move to that
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(point, 15);
        map.animateCamera(cu, MOVE_DURATION_MS, null);
    }

    /**
     * Zoom the camera of the map based on the list of markers.
     *
     * @param markers The list of markers in which you want to zoom around.
     */
    public void zoomToMarkerBounds(final List<LatLng> markers, final int padding) {
        if (map == null) {
            return;
        }

        // LatLngBounds.Builder.build throws IllegalStateException when no point was included, so
        // markers must hold at least one non-null entry. That call sits outside the try.
        LatLngBounds.Builder bc = new LatLngBounds.Builder();

        for (LatLng latlong : markers) {
            if (latlong != null) {
                bc.include(latlong);
            }
        }

        LatLngBounds searchBounds = bc.build();
        try {
            // newLatLngBounds with padding also throws IllegalStateException if the map view has
            // not been laid out yet. The error is logged and the camera stays where it is.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(searchBounds, padding));
        } catch (IllegalStateException exception) {
            //If one of the bounds is too small, so small that it's within the rounding errors.  The lat/lng bounds cannot be determined.
            PLog.e("InfoFirstMapFragment", "Error while zooming to Marker bounds :: " + exception.getMessage());
            PLog.e("InfoFirstMapFragment", "Padding: " + padding + " | Bounds: " + searchBounds);
        }
    }

    /**
     * Get the current geo location {@link LatLng} from the last know geo location
     * position.
     *
     * @return {@link LatLng} current location
     */
    public LatLng getCurrentLocation() {
        // Fallback order is the hosting activity's last known fix, then the coordinates stored in
        // application settings, then the operator's default coordinates, then a fixed pair. This
        // never returns null. The hosting activity must be an IFActivity or the cast throws.
        Location lastLoc;
        if (getActivity() != null) {
            lastLoc = ((IFActivity) getActivity()).getLastKnownLocation();
        } else {
            lastLoc = null;
        }
        LatLng location;
        if (lastLoc != null) {
            location =
                    new LatLng(lastLoc.getLatitude(), lastLoc.getLongitude());
        }
        else {


                final String defaultLatitude = ApplicationSettings.getUserLatitude(TransitApplication.getCustomAppContext());
                final String defaultLongitude = ApplicationSettings.getUserLongitude(TransitApplication.getCustomAppContext());

                /* Check if latitude and longitude are available in preferences. If available return those */
                if (defaultLatitude != null && defaultLongitude != null) {
                    // A stored value that is not a number throws NumberFormatException here. Only
                    // the operator branch below catches parse errors.
                    location = new LatLng(Double.parseDouble(defaultLatitude),
                            Double.parseDouble(defaultLongitude));
                } else {
                    /* If not available, return the default coords from the operator settings */
                    String specificLatitude = null;
                    String specificLongitude = null;
                    try {
                        String opDefaultCoords = operatorSettings.getDefaultMapCoordinates();
                        // Expected form is "latitude,longitude", e.g. "35.2,-80.8". Any fields
                        // after the second are ignored.
                        String[] opDefaultCoordsPair = opDefaultCoords.split(",");
                        if (opDefaultCoordsPair.length >= 2) {
                            specificLatitude = opDefaultCoordsPair[0];
                            specificLongitude = opDefaultCoordsPair[1];
                            location = new LatLng(Double.parseDouble(specificLatitude),
                                    Double.parseDouble(specificLongitude));
                        } else {
                            location = new LatLng(35.2213348, -80.8577548);
                            PLog.e("InfoFirstMapFragment", "Can't get default coords!");
                        }
                    } catch (Exception ex) {
                        // Also reached when operatorSettings is still null, when the coordinate
                        // string is null, or when either part fails to parse.
                        PLog.e("InfoFirstMapFragment", "No default op coords found!");
                        location = new LatLng(35.2213348, -80.8577548);
                    }

                }
        }

        return location;
    }

    /**
     * Gets specific geolocation point of user latitude and longitude positioning.
     *
     * @return object of type {@link LatLng}
     */
    public LatLng getUserLocation() {
        return (userLocation == null) ? getCurrentLocation() : userLocation;
    }

    /**
     * Sets a specific geolocation of user's position.
     *
     * @param userLocation geolocation position point
     */
    public void setUserLocation(LatLng userLocation) {
        this.userLocation = userLocation;
    }

    /**
     * Gets latitude of the point of reference that main {@link GoogleMap} actions will be based.
     *
     * @return latitude value
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Sets latitude of the point of reference that main {@link GoogleMap} actions will be based.
     *
     * @param latitude latitude value
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Gets longitude of the point of reference that main {@link GoogleMap} actions will be based.
     *
     * @return longitude value
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Sets longitude of the point of reference that main {@link GoogleMap} actions will be based.
     *
     * @param longitude longitude value
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Object instance of {@link Context} that this class me,ber has.
     *
     * @return {@link Context}
     */
    public Context getContextObject() {
        return context;
    }

    /**
     * Sets the {@link Context} this class member will have.
     *
     * @param context {@link Context}
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Helper method to return the middle point of a polyline
     *
     * @param polyline
     * @return center LatLng point
     */
    public LatLng getMedianPointForPolyline(List<LatLng> polyline) {
        // Picks the middle element by index, not by distance along the line. Both 5 points and 4
        // points give index 2. An empty list throws IndexOutOfBoundsException.
        return polyline.get(polyline.size() / 2);
    }

    /**
     * Method used to customize the appearance of
     * route annotations mRouteMarkers
     *
     * @param route route with details of the bus and routes being shown
     * @return Bitmap for the icon of the route details
     */
    public Bitmap createBitmapForRouteDetail(GMRoute.TransitDetails route, Context con) {
        String text;

        IconGenerator iconGen = new IconGenerator(con);
        int annotationbackground =
                ContextCompat.getColor(context, R.color.selected_route_annotation_color);

        //use the line's color if one is supplied, otherwise keep the default
        if (route.getLine().getColor() != null) {
            // Color.parseColor accepts forms like "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException on anything it does not recognise.
            annotationbackground = Color.parseColor(route.getLine().getColor());
        }

        //set the general annotation preferences
        iconGen.setContentPadding(15, 5, 15, 5);
        iconGen.setColor(annotationbackground);

        //figure out what text should be displayed on the annotation
        if (route.getLine().getShortName() != null) {
            // Label preference is the short name, then the full name, then the literal "Bus".
            text = route.getLine().getShortName();
        } else if (route.getLine().getName() != null) {
            text = route.getLine().getName();
        } else {
            text = "Bus";
        }

        //build the annotation and return it
        iconGen.setTextAppearance(R.style.transit_route_annotation_text);
        return iconGen.makeIcon(text);
    }

    /**
     * Gets the list of selected {@link Polyline} segments created in the main map when
     * a user has selected their desired route.
     *
     * @return List of {@link Polyline}
     */
    public ArrayList<Polyline> getSelectedRouteSegments() {
        return selectedRouteSegments;
    }

    /**
     * Gets the list of selected {@link Polyline} segments points that represents the stroke that
     * surrounds the initial mSelectedRouteSegments list of {@link Polyline} in the main map when
     * a user has selected their desired route.
     *
     * @return List of {@link Polyline}
     */
    public ArrayList<Polyline> getSegmentStrokes() {
        return segmentStrokes;
    }

    public void requestMapAsync(InfoFirstMapCallback mapCallback) {
        this.callBack = mapCallback;
        // The callback is stored first because onMapReady reads it. Calling this again replaces
        // the previous callback.
        getMapAsync(this);
    }

    public interface InfoFirstMapCallback {
        void onMapLoaded();

        boolean onMarkerClicked(Marker marker);
    }

}

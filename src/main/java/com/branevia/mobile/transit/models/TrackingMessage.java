package com.branevia.mobile.transit.models;

import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.branevia.mobile.R;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.PLog;

import org.json.JSONObject;

/**
 * This object represents real-time bus location information.
 */
public class TrackingMessage {
    /**
     * Array of {@link TrackedVehicle} carrying real-time bus information position.
     */
    public TrackedVehicle[] vehicles;

    /**
     * Return array of {@link TrackedVehicle} object containing all real-tiem bus information
     *
     * @return array of {@link TrackedVehicle}
     */
    public TrackedVehicle[] getVehicles() {
        return vehicles;
    }

    /**
     * This class acts as object of a bus in real-time data followin bus information.
     */
    public static class TrackedVehicle {

        public static final String TAG = "TrackingMessage";

        /**
         * Vehicle identification number in string format.
         */
        public String vehicleId;
        /**
         * Route information in string format.
         */
        public String routeId;
        /**
         * Bus latitude position.
         */
        public double latitude;
        /**
         * Bus longitude position.
         */
        public double longitude;
        /**
         * {@link Marker} object instance to drop in {@link GoogleMap} when
         * parsing bus tracking message.
         */
        public Marker marker;
        /**
         * Label identifiying the route. This label appears instead of id in markers.
         */
        public String label;

        /**
         * Gets the label representing the route number.
         *
         * @return label in string format
         */
        public String getLabel() {
            return label;
        }

        /**
         * Sets the label representing the route number.
         *
         * @param label in string format
         */
        public void setLabel(String label) {
            this.label = label;
        }

        /**
         * Sets the current location from the JSON object.
         *
         * @param location JSONObject holding "lat" and "lng" values
         */
        public void setLocation(JSONObject location) {
            if (location != null) {
                // optDouble yields NaN when the key is missing or not numeric, so a partial
                // location object leaves NaN coordinates.
                setLatitude(location.optDouble("lat"));
                setLongitude(location.optDouble("lng"));
            } else {
                PLog.e(TAG, "init map called");
            }
        }

        /**
         * Gets bus identification number.
         *
         * @return in string format
         */
        public String getVehicleId() {
            return vehicleId;
        }


        /**
         * Gets route number.
         *
         * @return in string format
         */
        public String getRouteId() {
            return routeId;
        }

        /**
         * Gets latitude for a {@link TrackedVehicle} instance.
         *
         * @return latitude value
         */
        public double getLatitude() {
            return latitude;
        }

        /**
         * Gets longitude for a {@link TrackedVehicle} instance.
         *
         * @return longitude value
         */
        public double getLongitude() {
            return longitude;
        }

        /**
         * Sets the latitude of a {@link TrackedVehicle} instance.
         *
         * @param latitude value
         */
        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        /**
         * Sets the longitude of a {@link TrackedVehicle} instance.
         *
         * @param longitude value
         */
        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        /**
         * Gets the {@link Marker} object of a {@link TrackedVehicle} instance.
         *
         * @return {@link Marker} object
         */
        public Marker getMarker() {
            return marker;
        }

        /**
         * Sets the {@link Marker} object of a {@link TrackedVehicle} instance.
         *
         * @param marker {@link Marker} object
         */
        public void setMarker(Marker marker) {
            this.marker = marker;
        }

        /**
         * Adds a {@link Marker} to {@link GoogleMap} based on current
         * latitude and longitude position of a {@link TrackedVehicle} instance.
         *
         * @param mMarkerCollection {@link MarkerManager.Collection} object instance collection
         * @return the added, initially hidden {@link Marker}
         */
        public Marker addVehicleMarkerToMap(MarkerManager.Collection mMarkerCollection) {

            // "%1$-8s" left-aligns the first value in an 8-character column so the ids line up
            // between title and snippet. For example, "Bus" and "1204" give "Bus     1204". Longer
            // labels are not cut.
            String busLabel = String.format("%1$-8s%2$s", StringUtil.getString(R.string.info_first_map_bus), vehicleId);
            String routeLabel = String.format("%1$-8s%2$s", StringUtil.getString(R.string.info_first_map_route), routeId);
            // The marker is added hidden and is not stored in this.marker. Callers must make it
            // visible and pass it to setMarker before animateMarker can move it.
            Marker vehicleMarker = mMarkerCollection.addMarker(
                    new MarkerOptions()
                            .position(new LatLng(latitude, longitude))
                            .title(busLabel)
                            .snippet(routeLabel)
                            .visible(false)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.transit_bus_bearing))
            );
            return vehicleMarker;
        }

        /**
         * Moves the stored marker from its current position to toPosition over about one second.
         * It returns early without a map or a marker.
         */
        public void animateMarker(final GoogleMap map, final LatLng toPosition) {

            if (map == null) {
                PLog.e("Tracking Message", "Map is null");
                return;
            }

            if (marker == null) {
                PLog.e("Tracking Message", "Marker is null");
                return;
            }

            // new Handler() binds to the calling thread's Looper, so this must be called from a
            // thread that has one, normally the main thread.
            final Handler handler = new Handler();
            final long start = SystemClock.uptimeMillis();
            Projection proj = map.getProjection();
            // Projecting to screen coordinates and back snaps the start point to the marker's
            // current pixel position.
            final LatLng startLatLng = proj.fromScreenLocation(proj.toScreenLocation(marker.getPosition()));
            final Interpolator interpolator = new LinearInterpolator();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A null target leaves the marker where it is.
                    if (startLatLng == null || toPosition == null) {
                        return;
                    }
                    long elapsed = SystemClock.uptimeMillis() - start;
                    // Dividing by 1000 makes the move last about one second regardless of
                    // distance. After 250 ms, t is 0.25 and the marker is a quarter of the way
                    // there.
                    float t = interpolator.getInterpolation(Math.min(1f, (float) elapsed
                            / 1000));
                    // Linear blend of latitude and longitude, not a great-circle path.
                    double lng = t * toPosition.longitude + (1 - t)
                            * startLatLng.longitude;
                    double lat = t * toPosition.latitude + (1 - t)
                            * startLatLng.latitude;
                    marker.setPosition(new LatLng(lat, lng));
                    // Reposts every 16 ms, roughly 60 frames per second, until t reaches 1.
                    if (t < 1.0) {
                        // Post again 16ms later.
                        handler.postDelayed(this, 16);
                    }
                }
            });
        }
    }
}

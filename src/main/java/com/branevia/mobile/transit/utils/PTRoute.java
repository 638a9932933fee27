package com.branevia.mobile.transit.utils;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.branevia.mobile.R;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.utils.PLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PTRoute {

    /**
     * Compared with the integer value of the gtfs_routes "status" string in
     * setGtfsStatusOk(String).
     */
    public static final int STATUS_SUCCESS = 200;

    /**
     * Known travel mode and vehicle type strings; parsing stores whatever text the JSON holds and
     * does not check it against this set.
     */
    public static final String  TRAVEL_MODE_WALKING = "WALKING",
            VEHICLE_TYPE_BUS = "BUS",
            VEHICLE_TYPE_INTERCITY_BUS = "INTERCITY_BUS",
            VEHICLE_TYPE_TROLLEYBUS = "TROLLEYBUS",
            VEHICLE_TYPE_SUBWAY =	"SUBWAY",
            VEHICLE_TYPE_TRAM = "TRAM",
            VEHICLE_TYPE_RAIL = "RAIL",
            VEHICLE_TYPE_COMMUTER_TRAIN = "COMMUTER_TRAIN",
            VEHICLE_TYPE_HIGH_SPEED_TRAIN = "HIGH_SPEED_TRAIN",
            VEHICLE_TYPE_HEAVY_RAIL = "HEAVY_RAIL",
            VEHICLE_TYPE_METRO_RAIL = "METRO_RAIL",
            VEHICLE_TYPE_FERRY = "FERRY",
            VEHICLE_TYPE_SHARE_TAXI = "SHARE_TAXI",
            VEHICLE_TYPE_CABLE_CAR = "CABLE_CAR",
            VEHICLE_TYPE_GONDOLA_LIFT = "GONDOLA_LIFT",
            VEHICLE_TYPE_FUNICULAR = "FUNICULAR",
            VEHICLE_TYPE_MONORAIL = "MONORAIL",
            VEHICLE_TYPE_OTHER = "OTHER";

    /**
     * Opaque ARGB colours passed to TransitMapUtils.getIntColorFromHex as the fallback values when
     * a step's line colour and text colour are converted.
     */
    public static final int TRANSIT_ROUTE_COLOR = 0xff6688ff;
    public static final int TRANSIT_TEXT_COLOR = 0xffffffff;

    /**
     * Bounding-box corners stay 0.0 when "bounds" or a corner object is absent, and become NaN
     * when a corner exists but lacks "lat" or "lng", since optDouble without a fallback returns
     * NaN.
     */
    private double swLatitude;
    private double swLongitude;
    private double neLatitude;
    private double neLongitude;
    private String copyrights;
    /**
     * Stays false unless a "gtfs_routes" object is present, so gtfsRoutes is filled only when this
     * is true.
     */
    private boolean gtfsStatusOk;
    private ArrayList<PTLeg> legs = new ArrayList<PTLeg>();
    private ArrayList<LatLng> points = new ArrayList<LatLng>();
    /**
     * Start empty; the constructor never adds to these lists.
     */
    private ArrayList<Polyline> polylines = new ArrayList<Polyline>();
    private ArrayList<Marker> markers = new ArrayList<Marker> ();
    private ArrayList<GtfsRoute> gtfsRoutes = new ArrayList<GtfsRoute>();

    public PTRoute(JSONObject jsonObject) throws JSONException {
        JSONObject tempObject = jsonObject.optJSONObject("bounds");
        if(tempObject != null) {
            JSONObject subObject = tempObject.optJSONObject("northeast");
            if(subObject != null) {
                setNeLatitude(subObject.optDouble("lat"));
                setNeLongitude(subObject.optDouble("lng"));
            }
            subObject = tempObject.optJSONObject("southwest");
            if(subObject != null) {
                setSwLatitude(subObject.optDouble("lat"));
                setSwLongitude(subObject.optDouble("lng"));
            }
        }

        setCopyrights(jsonObject.optString("copyrights"));
        JSONArray subarray = jsonObject.optJSONArray("legs");
        if((subarray != null) && (subarray.length() > 0)) {
            for (int i = 0; i < subarray.length(); i++) {
                PTLeg leg = new PTLeg((JSONObject) subarray.get(i));
                this.legs.add(leg);
            }
        }

        subarray = jsonObject.optJSONArray("points_decoded");
        if((subarray != null) && (subarray.length() > 0)) {
            for (int i = 0; i < subarray.length(); i++) {
                double lat = ((JSONObject) subarray.get(i)).optDouble("latitude", 0.0);
                double lng = ((JSONObject) subarray.get(i)).optDouble("longitude", 0.0);
                // Points with either coordinate exactly 0.0 are skipped, and missing coordinates
                // default to 0.0, so {latitude: 51.5} with no longitude adds nothing. The same
                // rule applies in PTStep and PTInnerStep.
                if((lat != 0.0) && (lng != 0.0)) {
                    LatLng point = new LatLng(lat, lng);
                    this.points.add(point);
                }
            }
        }

        tempObject = jsonObject.optJSONObject("gtfs_routes");
        if(tempObject != null) {
        // The status string goes through Integer.parseInt in setGtfsStatusOk(String). A missing or
        // non-numeric status therefore throws NumberFormatException out of this constructor.
        setGtfsStatusOk(tempObject.optString("status"));
        }
        // Route ids are read only when the status equals 200; any other status leaves gtfsRoutes
        // empty.
        if(tempObject != null && isGtfsStatusOk()) {
            subarray = tempObject.optJSONArray("data");
            if((subarray != null) && (subarray.length() > 0)) {
                for (int i = 0; i < subarray.length(); i++) {
                    GtfsRoute gtfsRoute = new GtfsRoute((JSONObject) subarray.get(i));
                    this.gtfsRoutes.add(gtfsRoute);
                }
            }
        }
    }

    public double getSwLatitude() {
        return swLatitude;
    }

    public void setSwLatitude(double swLatitude) {
        this.swLatitude = swLatitude;
    }

    public double getSwLongitude() {
        return swLongitude;
    }

    public void setSwLongitude(double swLongitude) {
        this.swLongitude = swLongitude;
    }

    public double getNeLatitude() {
        return neLatitude;
    }

    public void setNeLatitude(double neLatitude) {
        this.neLatitude = neLatitude;
    }

    public double getNeLongitude() {
        return neLongitude;
    }

    public void setNeLongitude(double neLongitude) {
        this.neLongitude = neLongitude;
    }

    public String getCopyrights() {
        return copyrights;
    }

    public void setCopyrights(String copyrights) {
        this.copyrights = copyrights;
    }

    public boolean isGtfsStatusOk() {
        return gtfsStatusOk;
    }

    public void setGtfsStatusOk(boolean gtfsStatusOk) {
        this.gtfsStatusOk = gtfsStatusOk;
    }

    /**
     * For example, "200" gives true and "404" gives false. An empty string such as optString
     * returns for a missing key makes parseInt throw NumberFormatException.
     */
    public void setGtfsStatusOk(String gtfsStatusOk) {
        if(Integer.parseInt(gtfsStatusOk) == STATUS_SUCCESS) {
            setGtfsStatusOk(true);
        } else {
            setGtfsStatusOk(false);
        }
    }

    public ArrayList<PTLeg> getLegs() {
        return legs;
    }

    public void setLegs(ArrayList<PTLeg> legs) {
        this.legs = legs;
    }

    public ArrayList<LatLng> getPoints() {
        return points;
    }

    public void setPoints(ArrayList<LatLng> points) {
        this.points = points;
    }

    public ArrayList<Polyline> getPolylines() {
        return polylines;
    }

    public void setPolylines(ArrayList<Polyline> polylines) {
        this.polylines = polylines;
    }

    public ArrayList<Marker> getMarkers() {
        return markers;
    }

    public void setMarkers(ArrayList<Marker> markers) {
        this.markers = markers;
    }

    public ArrayList<GtfsRoute> getGtfsRoutes() {
        return gtfsRoutes;
    }

    public void setGtfsRoutes(ArrayList<GtfsRoute> gtfsRoutes) {
        this.gtfsRoutes = gtfsRoutes;
    }

    /**
     * Builds a JSON array by string concatenation, one object per GtfsRoute with route_id,
     * departure_id and arrival_id. For two routes the result is [{...},{...}], and with no routes
     * it is "[]". The ids are inserted as they are, without escaping.
     */
    public String getGtfsRoutesJson() {
        String result = "[";
        if(gtfsRoutes.size() > 0) {
            for(GtfsRoute gtfsRoute : gtfsRoutes) {
                result += "{";
                result += "\"route_id\":\"" + gtfsRoute.getRouteId() + "\",";
                result += "\"departure_id\":\"" + gtfsRoute.getDepartureId() + "\",";
                result += "\"arrival_id\":\"" + gtfsRoute.getArrivalId() + "\"";
                result += "},";
            }
            // Removes the comma that follows the last object; this runs only when at least one
            // object was added.
            result = result.substring(0, result.length() - 1);
        }
        result += "]";

        return result;
    }

    /**
     * One GTFS route reference; ids default to empty strings when their keys are missing, because
     * optString is used.
     */
    public class GtfsRoute {
        private String routeId, departureId, arrivalId;

        public GtfsRoute(JSONObject jsonObject) throws JSONException {
            setRouteId(jsonObject.optString("route_id"));
            setDepartureId(jsonObject.optString("departure_id"));
            setArrivalId(jsonObject.optString("arrival_id"));
        }

        /**
         * Parses the string first, so malformed JSON throws JSONException before any field is set.
         */
        public GtfsRoute(String jsonString) throws JSONException {
            this(new JSONObject(jsonString));
        }

        public String getRouteId() {
            return routeId;
        }

        public void setRouteId(String routeId) {
            this.routeId = routeId;
        }

        public String getDepartureId() {
            return departureId;
        }

        public void setDepartureId(String departureId) {
            this.departureId = departureId;
        }

        public String getArrivalId() {
            return arrivalId;
        }

        public void setArrivalId(String arrivalId) {
            this.arrivalId = arrivalId;
        }
    }

    /**
     * One leg of the route, with its departure and arrival text, start and end coordinates and
     * addresses, and its ordered steps.
     */
    public class PTLeg {
        private String arrivalTime, departureTime, startAddress, endAddress;
        private double startLatitude, startLongitude, endLatitude, endLongitude;
        private ArrayList<PTStep> steps = new ArrayList<PTStep>();

        /**
         * The time fields take only the "text" member of their objects and stay null when those
         * objects are absent; coordinates stay 0.0 when a location object is absent and become NaN
         * when one is present but lacks "lat" or "lng".
         */
        public PTLeg(JSONObject jsonObject) throws JSONException {
            JSONObject tempObject = jsonObject.optJSONObject("departure_time");
            if(tempObject != null) {
                setDepartureTime(tempObject.optString("text"));
            }
            tempObject = jsonObject.optJSONObject("arrival_time");
            if(tempObject != null) {
                setArrivalTime(tempObject.optString("text"));
            }
            tempObject = jsonObject.optJSONObject("start_location");
            if(tempObject != null) {
                setStartLatitude(tempObject.optDouble("lat"));
                setStartLongitude(tempObject.optDouble("lng"));
            }
            tempObject = jsonObject.optJSONObject("end_location");
            if(tempObject != null) {
                setEndLatitude(tempObject.optDouble("lat"));
                setEndLongitude(tempObject.optDouble("lng"));
            }

            setStartAddress(jsonObject.optString("start_address"));
            setEndAddress(jsonObject.optString("end_address"));

            // Steps keep their JSON order; a non-object element makes the cast throw
            // ClassCastException.
            JSONArray subarray = jsonObject.optJSONArray("steps");
            if((subarray != null) && (subarray.length() > 0)) {
                for (int i = 0; i < subarray.length(); i++) {
                    PTStep step = new PTStep((JSONObject) subarray.get(i));
                    this.steps.add(step);
                }
            }
        }

        public String getArrivalTime() {
            return arrivalTime;
        }

        public void setArrivalTime(String arrivalTime) {
            this.arrivalTime = arrivalTime;
        }

        public String getDepartureTime() {
            return departureTime;
        }

        public void setDepartureTime(String departureTime) {
            this.departureTime = departureTime;
        }

        public ArrayList<PTStep> getSteps() {
            return steps;
        }

        public void setSteps(ArrayList<PTStep> steps) {
            this.steps = steps;
        }

        public double getStartLatitude() {
            return startLatitude;
        }

        public void setStartLatitude(double startLatitude) {
            this.startLatitude = startLatitude;
        }

        public double getStartLongitude() {
            return startLongitude;
        }

        public void setStartLongitude(double startLongitude) {
            this.startLongitude = startLongitude;
        }

        public double getEndLatitude() {
            return endLatitude;
        }

        public void setEndLatitude(double endLatitude) {
            this.endLatitude = endLatitude;
        }

        public double getEndLongitude() {
            return endLongitude;
        }

        public void setEndLongitude(double endLongitude) {
            this.endLongitude = endLongitude;
        }

        public String getStartAddress() {
            return startAddress;
        }

        public void setStartAddress(String startAddress) {
            this.startAddress = startAddress;
        }

        public String getEndAddress() {
            return endAddress;
        }

        public void setEndAddress(String endAddress) {
            this.endAddress = endAddress;
        }

        /**
         * One step of a leg. Transit details are filled only for steps that carry
         * "transit_details", and the nested PTInnerSteps are parsed from the step's own "steps"
         * array.
         */
        public class PTStep {
            private String distance, duration, htmlInstructions, travelMode;
            private String departureTime, departureStop, arrivalTime, arrivalStop;
            private String lineName, lineShortName, vehicleType;
            private String lineHexColor, lineTextHexColor;
            /**
             * Colours and numStops stay 0 when "transit_details" or its "line" object is absent; a
             * colour of 0 is fully transparent in ARGB.
             */
            private int lineColor, lineTextColor, numStops;
            private ArrayList<LatLng> points = new ArrayList<LatLng>();
            private ArrayList<PTInnerStep> steps = new ArrayList<PTInnerStep>();

            public PTStep(JSONObject jsonObject) throws JSONException {
                // A missing "distance" or "duration" object is passed on as null, because
                // optJSONObject returns null.
                setDistance(TransitMapUtils.getTextValueFromJsonObject(
                        jsonObject.optJSONObject("distance")));
                setDuration(TransitMapUtils.getTextValueFromJsonObject(
                        jsonObject.optJSONObject("duration")));
                setHtmlInstructions(jsonObject.optString("html_instructions"));
                setTravelMode(jsonObject.optString("travel_mode"));

                setTransitDetails(jsonObject);

                JSONArray subarray = jsonObject.optJSONArray("points_decoded");
                if((subarray != null) && (subarray.length() > 0)) {
                    for (int i = 0; i < subarray.length(); i++) {
                        double lat = ((JSONObject) subarray.get(i)).optDouble("latitude", 0.0);
                        double lng = ((JSONObject) subarray.get(i)).optDouble("longitude", 0.0);
                        if((lat != 0.0) && (lng != 0.0)) {
                            LatLng point = new LatLng(lat, lng);
                            this.points.add(point);
                        }
                    }
                }

                subarray = jsonObject.optJSONArray("steps");
                if((subarray != null) && (subarray.length() > 0)) {
                    for (int i = 0; i < subarray.length(); i++) {
                        PTInnerStep innerStep = new PTInnerStep((JSONObject) subarray.get(i));
                        this.steps.add(innerStep);
                    }
                }
            }

            /**
             * Each sub-object of "transit_details" is optional, and when one is missing its fields
             * stay null. The stop names and times take only the "text" member of their objects.
             */
            private void setTransitDetails(JSONObject jsonObject) {
                JSONObject tempObject = jsonObject.optJSONObject("transit_details");
                if(tempObject != null) {
                    JSONObject subObject = tempObject.optJSONObject("departure_stop");
                    if(subObject != null) {
                        setDepartureStop(subObject.optString("text"));
                    }
                    subObject = tempObject.optJSONObject("departure_time");
                    if(subObject != null) {
                        setDepartureTime(subObject.optString("text"));
                    }
                    subObject = tempObject.optJSONObject("arrival_stop");
                    if(subObject != null) {
                        setArrivalStop(subObject.optString("text"));
                    }
                    subObject = tempObject.optJSONObject("arrival_time");
                    if(subObject != null) {
                        setArrivalTime(subObject.optString("text"));
                    }
                    subObject = tempObject.optJSONObject("line");
                    if(subObject != null) {
                        setLineHexColor(subObject.optString("color"));
                        // Converts the hex string stored on the line just above, so
                        // setLineHexColor has to run first; TRANSIT_ROUTE_COLOR is passed as the
                        // fallback. The text colour below follows the same pattern with
                        // TRANSIT_TEXT_COLOR.
                        setLineColor(TransitMapUtils.getIntColorFromHex(this.lineHexColor,
                                TRANSIT_ROUTE_COLOR));
                        setLineTextHexColor(subObject.optString("text_color"));
                        setLineTextColor(TransitMapUtils.getIntColorFromHex(this.lineTextHexColor,
                                TRANSIT_TEXT_COLOR));
                        setLineName(subObject.optString("name"));
                        setLineShortName(subObject.optString("short_name"));
                        // An empty short name is replaced by the first character of the full name,
                        // e.g. "Northern" gives "N". If both are empty, substring(0,1) throws
                        // StringIndexOutOfBoundsException out of the constructor.
                        if("".equals(this.lineShortName)) {
                            setLineShortName(this.lineName.substring(0,1));
                        }
                        JSONObject innerSubObject = subObject.optJSONObject("vehicle");
                        if(innerSubObject != null) {
                            setVehicleType(innerSubObject.optString("type"));
                        }
                    }
                    // num_stops defaults to 0 when missing; the value is set only when
                    // "transit_details" exists.
                    setNumStops(tempObject.optInt("num_stops", 0));
                }
            }

            /**
             * Builds a label from the application context: a background drawable holding the
             * vehicle icon on the left and, to its right, the short line name drawn in the line
             * colours. Any exception is logged through PLog and turns into a null return, so
             * callers must allow for null.
             */
            public RelativeLayout getLineLabelView() {
                try {
                    RelativeLayout.LayoutParams lineLabelLayoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    RelativeLayout lineLabelView = new RelativeLayout(TransitApplication.getCustomAppContext());
                    lineLabelView.setLayoutParams(lineLabelLayoutParams);
                    lineLabelView.setVerticalGravity(Gravity.CENTER_VERTICAL);
                    lineLabelView.setHorizontalGravity(Gravity.LEFT);
                    lineLabelView.setBackgroundResource(R.drawable.transit_step_label);

                    ImageView icon = new ImageView(TransitApplication.getCustomAppContext());
                    // A generated id is needed so that the RIGHT_OF rule below can refer to the
                    // icon.
                    icon.setId(View.generateViewId());
                    // The icon is chosen from both travelMode and vehicleType, so walking steps
                    // without transit details still pass a null vehicleType.
                    icon.setImageResource(TransitMapUtils.getVehicleIcon24(travelMode, vehicleType));

                    TextView textView = new TextView(TransitApplication.getCustomAppContext());
                    textView.setBackgroundColor(lineColor);
                    textView.setTextColor(lineTextColor);
                    textView.setText(lineShortName);

                    RelativeLayout.LayoutParams innerLayoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Places the text to the right of the icon and centres it vertically within
                    // the label.
                    innerLayoutParams.addRule(RelativeLayout.RIGHT_OF, icon.getId());
                    innerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

                    lineLabelView.addView(icon);
                    lineLabelView.addView(textView, innerLayoutParams);

                    return lineLabelView;
                } catch (Exception e) {
                    PLog.e("Exception building Line Label View. " + e.getMessage());
                    return null;
                }
            }

            public String getDistance() {
                return distance;
            }

            public void setDistance(String distance) {
                this.distance = distance;
            }

            public String getDuration() {
                return duration;
            }

            public void setDuration(String duration) {
                this.duration = duration;
            }

            public String getHtmlInstructions() {
                return htmlInstructions;
            }

            public void setHtmlInstructions(String htmlInstructions) {
                this.htmlInstructions = htmlInstructions;
            }

            public String getTravelMode() {
                return travelMode;
            }

            public void setTravelMode(String travelMode) {
                this.travelMode = travelMode;
            }

            public String getDepartureTime() {
                return departureTime;
            }

            public void setDepartureTime(String departureTime) {
                this.departureTime = departureTime;
            }

            public String getDepartureStop() {
                return departureStop;
            }

            public void setDepartureStop(String departureStop) {
                this.departureStop = departureStop;
            }

            public String getArrivalTime() {
                return arrivalTime;
            }

            public void setArrivalTime(String arrivalTime) {
                this.arrivalTime = arrivalTime;
            }

            public String getArrivalStop() {
                return arrivalStop;
            }

            public void setArrivalStop(String arrivalStop) {
                this.arrivalStop = arrivalStop;
            }

            public String getLineName() {
                return lineName;
            }

            public void setLineName(String lineName) {
                this.lineName = lineName;
            }

            public String getLineShortName() {
                return lineShortName;
            }

            public void setLineShortName(String lineShortName) {
                this.lineShortName = lineShortName;
            }

            public String getLineHexColor() {
                return lineHexColor;
            }

            public void setLineHexColor(String lineHexColor) {
                this.lineHexColor = lineHexColor;
            }

            public int getLineColor() {
                return lineColor;
            }

            public void setLineColor(int lineColor) {
                this.lineColor = lineColor;
            }

            public String getLineTextHexColor() {
                return lineTextHexColor;
            }

            public void setLineTextHexColor(String lineTextHexColor) {
                this.lineTextHexColor = lineTextHexColor;
            }

            public int getLineTextColor() {
                return lineTextColor;
            }

            public void setLineTextColor(int lineTextColor) {
                this.lineTextColor = lineTextColor;
            }

            public String getVehicleType() {
                return vehicleType;
            }

            public void setVehicleType(String vehicleType) {
                this.vehicleType = vehicleType;
            }

            public int getNumStops() {
                return numStops;
            }

            public void setNumStops(int numStops) {
                this.numStops = numStops;
            }

            /**
             * Decoded path points for this step, after zero-coordinate points have been filtered
             * out.
             */
            public ArrayList<LatLng> getPoints() {
                return points;
            }

            public void setPoints(ArrayList<LatLng> points) {
                this.points = points;
            }

        }

        /**
         * A sub-step of a PTStep, parsed like a PTStep but without transit details or further
         * nesting.
         */
        public class PTInnerStep {
            private String distance, duration, htmlInstructions, travelMode;
            private ArrayList<LatLng> points = new ArrayList<LatLng>();

            public PTInnerStep(JSONObject jsonObject) throws JSONException {
                setDistance(TransitMapUtils.getTextValueFromJsonObject(
                        jsonObject.optJSONObject("distance")));
                setDuration(TransitMapUtils.getTextValueFromJsonObject(
                        jsonObject.optJSONObject("duration")));
                setHtmlInstructions(jsonObject.optString("html_instructions"));
                setTravelMode(jsonObject.optString("travel_mode"));

                // Uses the same zero-coordinate filter as the route and PTStep point lists, so a
                // point is kept only when both latitude and longitude are non-zero.
                JSONArray subarray = jsonObject.optJSONArray("points_decoded");
                if((subarray != null) && (subarray.length() > 0)) {
                    for (int i = 0; i < subarray.length(); i++) {
                        double lat = ((JSONObject) subarray.get(i)).optDouble("latitude", 0.0);
                        double lng = ((JSONObject) subarray.get(i)).optDouble("longitude", 0.0);
                        if((lat != 0.0) && (lng != 0.0)) {
                            LatLng point = new LatLng(lat, lng);
                            this.points.add(point);
                        }
                    }
                }
            }

            public String getDistance() {
                return distance;
            }

            public void setDistance(String distance) {
                this.distance = distance;
            }

            public String getDuration() {
                return duration;
            }

            public void setDuration(String duration) {
                this.duration = duration;
            }

            public String getHtmlInstructions() {
                return htmlInstructions;
            }

            public void setHtmlInstructions(String htmlInstructions) {
                this.htmlInstructions = htmlInstructions;
            }

            public String getTravelMode() {
                return travelMode;
            }

            public void setTravelMode(String travelMode) {
                this.travelMode = travelMode;
            }

            public ArrayList<LatLng> getPoints() {
                return points;
            }

            public void setPoints(ArrayList<LatLng> points) {
                this.points = points;
            }
        }
    }
}

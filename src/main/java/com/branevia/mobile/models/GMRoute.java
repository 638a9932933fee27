package com.branevia.mobile.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one planned route in the Directions layout: bounds and legs of steps, with the
 * transit details of each ride. GanttView stores three values of its own here; they are transient,
 * so they never reach the JSON.
 */
public class GMRoute {

    Bounds bounds;

    Leg[] legs;

    /**
     * Departure and arrival placed on the Gantt chart's 0..1 scale, set by GanttView.
     */
    transient float nDepartureTime;
    transient float nArrivalTime;

    /**
     * Seconds from the first departure to the last arrival, set by GanttView.
     */
    transient long duration;

    public Bounds getBounds() {
        return bounds;
    }

    public Leg[] getLegs() {
        return legs;
    }

    public boolean hasLegs() {
        return legs != null && legs.length > 0;
    }

    public float getnDepartureTime() {
        return nDepartureTime;
    }

    public void setnDepartureTime(float nDepartureTime) {
        this.nDepartureTime = nDepartureTime;
    }

    public float getnArrivalTime() {
        return nArrivalTime;
    }

    public void setnArrivalTime(float nArrivalTime) {
        this.nArrivalTime = nArrivalTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * One journey between two stopovers. Times are epoch seconds.
     */
    public static class Leg {
        Step[] steps;

        TextValue duration;

        @SerializedName("departure_time")
        TextValue departureTime;

        @SerializedName("arrival_time")
        TextValue arrivalTime;

        @SerializedName("end_address")
        String endAddress;

        public Step[] getSteps() {
            return steps;
        }

        public TextValue getDuration() {
            return duration;
        }

        public TextValue getDepartureTime() {
            return departureTime;
        }

        public TextValue getArrivalTime() {
            return arrivalTime;
        }

        public String getEndAddress() {
            return endAddress;
        }
    }

    /**
     * One instruction of a leg: walk, drive or ride, with its line on the map.
     */
    public static class Step {
        @SerializedName("travel_mode")
        String travelMode;

        @SerializedName("html_instructions")
        String htmlInstructions;

        TextValue duration;

        TextValue distance;

        Polyline polyline;

        @SerializedName("start_location")
        Location startLocation;

        @SerializedName("end_location")
        Location endLocation;

        @SerializedName("transit_details")
        TransitDetails transitDetails;

        Step() {
        }

        /**
         * A row the steps list adds itself, such as "TRANSIT STOP" or "ARRIVAL".
         */
        public Step(String travelMode, String htmlInstructions, TransitDetails transitDetails) {
            this.travelMode = travelMode;
            this.htmlInstructions = htmlInstructions;
            this.transitDetails = transitDetails;
        }

        public String getTravelMode() {
            return travelMode;
        }

        public String getHtmlInstructions() {
            return htmlInstructions;
        }

        public TextValue getDuration() {
            return duration;
        }

        public TextValue getDistance() {
            return distance;
        }

        public Polyline getPolyline() {
            return polyline;
        }

        public Location getStartLocation() {
            return startLocation;
        }

        public Location getEndLocation() {
            return endLocation;
        }

        public TransitDetails getTransitDetails() {
            return transitDetails;
        }
    }

    /**
     * A point; lat and lng are kept as the strings they arrive as (numbers are read as text).
     */
    public static class Location {
        String lat;
        String lng;

        public String getLat() {
            return lat;
        }

        public String getLng() {
            return lng;
        }
    }

    /**
     * The ride of a TRANSIT step: line, departure, the stop to get off at and the stops ridden.
     */
    public static class TransitDetails {
        Line line;

        @SerializedName("departure_time")
        TextValue departureTime;

        @SerializedName("arrival_stop")
        Stop arrivalStop;

        @SerializedName("num_stops")
        int numStops;

        public Line getLine() {
            return line;
        }

        public TextValue getDepartureTime() {
            return departureTime;
        }

        public Stop getArrivalStop() {
            return arrivalStop;
        }

        public int getNumStops() {
            return numStops;
        }
    }

    /**
     * A duration, distance or time: the text shown and its value (seconds, or epoch seconds).
     */
    public static class TextValue {
        String text;
        long value;

        public String getText() {
            return text;
        }

        public long getValue() {
            return value;
        }
    }

    /**
     * The rectangle that holds the whole route.
     */
    public static class Bounds {
        Location northeast;
        Location southwest;

        public Location getNorthEast() {
            return northeast;
        }

        public Location getSouthWest() {
            return southwest;
        }
    }

    /**
     * A step's line on the map as an encoded polyline.
     */
    public static class Polyline {
        String points;

        public String getPoints() {
            return points;
        }
    }

    /**
     * A transit line; color is "#RRGGBB" when given.
     */
    public static class Line {
        @SerializedName("short_name")
        String shortName;

        String name;

        String color;

        Vehicle vehicle;

        public String getShortName() {
            return shortName;
        }

        public String getName() {
            return name;
        }

        public String getColor() {
            return color;
        }

        public Vehicle getVehicle() {
            return vehicle;
        }
    }

    /**
     * The vehicle of a line; type is e.g. "BUS" or "TRAM".
     */
    public static class Vehicle {
        String type;

        public String getType() {
            return type;
        }
    }

    /**
     * A transit stop.
     */
    public static class Stop {
        String name;

        public String getName() {
            return name;
        }
    }
}

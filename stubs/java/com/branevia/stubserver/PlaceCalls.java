/*
 * Registers handlers on the stub server that answer map, place and transit calls from the seed
 * JSON in server.places, not from any live service. Search, details and geocoding find places by
 * id, by word match or by distance. getRoutes runs routesOnLine for each line; that picks the stop
 * pair nearest both ends and the matching timetable departures, and route builds the walking and
 * transit steps. The live subscribe handler computes vehicle positions with vehicles while holding
 * the server's lock.
 */
package com.branevia.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Place calls of the stub server, from the seed places and transit lines: place autocomplete (in
 * the Places API's shape, at the path the app's adapter calls), place details, address search,
 * reverse geocoding, and journey planning: walk to the best stop of each line, ride its timetable
 * (first/last departure, headway, minutes per stop), walk to the destination; and the live
 * vehicle positions of those timetables over PubNub's subscribe protocol.
 */
class PlaceCalls {

    private static final double WALK_METERS_PER_SECOND = 1.3 / 1.25;
    private static final double MAX_WALK_METERS = 2500;

    static void register(final StubServer server) {
        server.register("maps/api/place/autocomplete/json", call -> {
            JsonArray predictions = new JsonArray();
            for (JsonObject place : search(server, call.get("input"))) {
                // Each prediction carries only description and place_id, whereas Places API
                // predictions also hold fields such as structured_formatting, terms and types.
                predictions.add(StubServer.obj("description", address(place), "place_id", place.get("place_id")));
            }
            return StubServer.obj("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS", "predictions", predictions);
        });

        server.register("getPlacesDetail", call -> {
            for (JsonElement place : server.places.getAsJsonArray("places")) {
                if (place.getAsJsonObject().get("place_id").getAsString().equals(call.get("placeid"))) {
                    return StubServer.ok(detail(place.getAsJsonObject()));
                }
            }
            return StubServer.fail(404, 404, "Unknown place " + call.get("placeid"));
        });

        server.register("getLocationFromAddresses", call -> {
            JsonArray found = new JsonArray();
            for (JsonObject place : search(server, call.get("address"))) found.add(detail(place));
            if (found.size() == 0) return StubServer.fail(404, 404, "No place matches " + call.get("address"));
            return StubServer.ok(found);
        });

        server.register("getAddressesFromLocations", call -> {
            double[] point = coords(call.get("latitude") + "," + call.get("longitude"));
            if (point == null) return StubServer.fail(400, 400, "latitude and longitude are needed");
            JsonObject nearest = nearest(server, point);
            if (nearest == null || distance(nearest, point) > 1500) return StubServer.fail(404, 404, "No address near this point");
            JsonArray found = new JsonArray();
            found.add(detail(nearest));
            return StubServer.ok(found);
        });

        server.register("getRoutes", call -> {
            double[] from = coords(call.get("fromCoords"));
            double[] to = coords(call.get("toCoords"));
            if (from == null || to == null) return StubServer.fail(400, 400, "fromCoords and toCoords are needed as lat,lng");
            String mode = call.get("leaveMode");
            boolean arriveBy = "ARRIVE_BY".equals(mode);
            long time = "LEAVE_NOW".equals(mode) || call.get("departureTime").isEmpty()
                    ? System.currentTimeMillis() / 1000 : Long.parseLong(call.get("departureTime"));
            List<JsonObject> routes = new ArrayList<>();
            for (JsonElement element : server.places.getAsJsonArray("lines")) {
                routes.addAll(routesOnLine(server, element.getAsJsonObject(), from, to, time, arriveBy, server.zone(call)));
            }
            // Soonest arrival first; for "arrive by", latest departure first.
            routes.sort((a, b) -> arriveBy ? Long.compare(leg(b, "departure_time"), leg(a, "departure_time"))
                    : Long.compare(leg(a, "arrival_time"), leg(b, "arrival_time")));
            JsonArray data = new JsonArray();
            for (int i = 0; i < routes.size() && i < 3; i++) {
                // Each leg names its ends by the nearest place, as the steps list shows the arrival.
                JsonObject leg = routes.get(i).getAsJsonArray("legs").get(0).getAsJsonObject();
                leg.addProperty("start_address", address(nearest(server, from)));
                leg.addProperty("end_address", address(nearest(server, to)));
                data.add(routes.get(i));
            }
            if (data.size() == 0) {
                JsonObject none = StubServer.fail(404, 404, "No transit route between these places");
                none.add("data", data);
                return none;
            }
            return StubServer.ok(data);
        });
        registerLive(server);
    }

    /**
     * PubNub's subscribe protocol (v2, as the served 3.7.10 client speaks it) for live vehicles on
     * "bundled_vehicle_position_&lt;operator&gt;": /v2/subscribe/&lt;key&gt;/&lt;channel&gt;/0?tt=&lt;timetoken&gt;
     * answers {"t":{"t":timetoken,"r":region},"m":[{"c":channel,"d":message}]}, at once for
     * timetoken 0, else after a few seconds with the vehicles' current positions. Other v2 calls
     * (presence) get a plain OK.
     */
    private static void registerLive(final StubServer server) {
        server.register("v2/*", (StubServer.Unlocked) call -> {
            String[] parts = call.path.split("/");
            if (parts.length < 4 || !"subscribe".equals(parts[1])) {
                return StubServer.obj("status", 200, "message", "OK", "service", "Presence");
            }
            JsonArray messages = new JsonArray();
            if (!"0".equals(call.get("tt")) && !call.get("tt").isEmpty()) {
                // The reply comes after a fixed three-second sleep, unlike PubNub, whose subscribe
                // stays open until a message is published or its long-poll timeout passes. Here a
                // reply with an empty message list is still sent after those seconds.
                Thread.sleep(3000);
                String channel = "bundled_vehicle_position_" + server.places.get("operator").getAsString();
                // The subscribe key in parts[2] is never checked, so any key is accepted, whereas
                // PubNub rejects an unknown subscribe key.
                if (parts[3].equals(channel)) {
                    JsonObject message;
                    synchronized (server) {
                        message = StubServer.obj("vehicles", vehicles(server, System.currentTimeMillis()));
                    }
                    messages.add(StubServer.obj("c", channel, "d", message));
                }
            }
            return StubServer.obj("t", StubServer.obj("t", String.valueOf(System.currentTimeMillis() * 10000), "r", 1),
                    "m", messages);
        });
        server.register("time/*", call -> new StubServer.Page(200, "application/json",
                ("[" + System.currentTimeMillis() * 10000 + "]").getBytes(StandardCharsets.UTF_8)));
    }

    /** Where each trip of each line is at the given time, between its stops by the timetable. */
    static JsonArray vehicles(StubServer server, long now) {
        JsonArray vehicles = new JsonArray();
        JsonObject settings = server.operator(server.places.get("operator").getAsInt()).getAsJsonObject("settings");
        TimeZone zone = TimeZone.getTimeZone(settings.get("timezone").getAsString());
        Calendar midnight = Calendar.getInstance(zone);
        midnight.setTimeInMillis(now);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        double minute = (now - midnight.getTimeInMillis()) / 60000.0;
        for (JsonElement element : server.places.getAsJsonArray("lines")) {
            JsonObject line = element.getAsJsonObject();
            List<JsonObject> stops = new ArrayList<>();
            for (JsonElement id : line.getAsJsonArray("stops")) stops.add(place(server, id.getAsString()));
            int perStop = line.get("minutes_per_stop").getAsInt();
            for (int direction = 0; direction < 2; direction++) {
                for (int m = minutes(line, "first"); m <= minutes(line, "last"); m += line.get("headway_min").getAsInt()) {
                    double along = (minute - m) / perStop;
                    if (along < 0 || along > stops.size() - 1) continue;
                    int segment = Math.min((int) along, stops.size() - 2);
                    double[] a = point(stops.get(direction == 0 ? segment : stops.size() - 1 - segment));
                    double[] b = point(stops.get(direction == 0 ? segment + 1 : stops.size() - 2 - segment));
                    double f = along - segment;
                    vehicles.add(StubServer.obj("vehicleId", line.get("id").getAsString() + "-" + direction + "-" + m,
                            "routeId", line.get("short_name"), "label", line.get("short_name"),
                            "latitude", a[0] + (b[0] - a[0]) * f, "longitude", a[1] + (b[1] - a[1]) * f));
                }
            }
        }
        return vehicles;
    }

    static JsonObject line(StubServer server, String lineId) {
        for (JsonElement line : server.places.getAsJsonArray("lines")) {
            if (line.getAsJsonObject().get("id").getAsString().equals(lineId)) return line.getAsJsonObject();
        }
        return null;
    }

    static JsonObject place(StubServer server, String placeId) {
        for (JsonElement place : server.places.getAsJsonArray("places")) {
            if (place.getAsJsonObject().get("place_id").getAsString().equals(placeId)) return place.getAsJsonObject();
        }
        return null;
    }

    /** The seed place nearest to a point. */
    private static JsonObject nearest(StubServer server, double[] point) {
        JsonObject nearest = null;
        for (JsonElement place : server.places.getAsJsonArray("places")) {
            if (nearest == null || distance(place.getAsJsonObject(), point) < distance(nearest, point)) nearest = place.getAsJsonObject();
        }
        return nearest;
    }

    /** Places whose name and address hold every word of the text (case-insensitive), at most 5. */
    private static List<JsonObject> search(StubServer server, String text) {
        List<JsonObject> found = new ArrayList<>();
        String[] words = text.toLowerCase(Locale.US).split("[\\s,]+");
        for (JsonElement element : server.places.getAsJsonArray("places")) {
            String haystack = address(element.getAsJsonObject()).toLowerCase(Locale.US);
            boolean all = !text.trim().isEmpty();
            for (String word : words) all &= haystack.contains(word);
            if (all && found.size() < 5) found.add(element.getAsJsonObject());
        }
        return found;
    }

    private static String address(JsonObject place) {
        return place.get("name").getAsString() + ", " + place.get("address").getAsString();
    }

    private static JsonObject detail(JsonObject place) {
        return StubServer.obj("place_id", place.get("place_id"), "name", place.get("name"), "formatted_address", address(place),
                "geometry", StubServer.obj("location", location(place.get("lat").getAsDouble(), place.get("lng").getAsDouble())));
    }

    private static JsonObject location(double lat, double lng) {
        // Coordinates go out as JSON strings, whereas Google's geometry and step locations give
        // lat and lng as numbers.
        return StubServer.obj("lat", String.valueOf(lat), "lng", String.valueOf(lng));
    }

    private static double[] coords(String text) {
        try {
            String[] parts = text.split(",");
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double distance(JsonObject place, double[] point) {
        return meters(place.get("lat").getAsDouble(), place.get("lng").getAsDouble(), point[0], point[1]);
    }

    private static double[] point(JsonObject place) {
        return new double[]{place.get("lat").getAsDouble(), place.get("lng").getAsDouble()};
    }

    private static long leg(JsonObject route, String key) {
        return route.getAsJsonArray("legs").get(0).getAsJsonObject().getAsJsonObject(key).get("value").getAsLong();
    }

    /** The next two (or, arriving by, the last two) trips on the line between its best stops. */
    private static List<JsonObject> routesOnLine(StubServer server, JsonObject line, double[] from, double[] to, long time,
                                                 boolean arriveBy, TimeZone zone) {
        List<JsonObject> routes = new ArrayList<>();
        JsonArray ids = line.getAsJsonArray("stops");
        List<JsonObject> stops = new ArrayList<>();
        for (JsonElement id : ids) stops.add(place(server, id.getAsString()));
        int board = -1;
        int alight = -1;
        for (int i = 0; i < stops.size(); i++) {
            for (int j = 0; j < stops.size(); j++) {
                if (i != j && (board < 0 || distance(stops.get(i), from) + distance(stops.get(j), to)
                        < distance(stops.get(board), from) + distance(stops.get(alight), to))) {
                    board = i;
                    alight = j;
                }
            }
        }
        double walkIn = distance(stops.get(board), from);
        double walkOut = distance(stops.get(alight), to);
        if (walkIn > MAX_WALK_METERS || walkOut > MAX_WALK_METERS) return routes;
        int perStop = line.get("minutes_per_stop").getAsInt();
        int fromTerminal = board < alight ? board : stops.size() - 1 - board;
        long walkInSecs = Math.round(walkIn / WALK_METERS_PER_SECOND);
        long walkOutSecs = Math.round(walkOut / WALK_METERS_PER_SECOND);
        long rideSecs = Math.abs(alight - board) * perStop * 60L;
        List<Long> boardings = new ArrayList<>();
        for (int day = -1; day <= 1; day++) {
            Calendar midnight = Calendar.getInstance(zone);
            midnight.setTimeInMillis(time * 1000);
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            midnight.add(Calendar.DAY_OF_MONTH, day);
            int offset = fromTerminal * perStop;
            for (int m = minutes(line, "first") + offset; m <= minutes(line, "last") + offset; m += line.get("headway_min").getAsInt()) {
                long at = midnight.getTimeInMillis() / 1000 + m * 60L;
                if (arriveBy ? at + rideSecs + walkOutSecs <= time : at >= time + walkInSecs) boardings.add(at);
            }
        }
        int count = 0;
        for (int k = 0; k < boardings.size() && count < 2; k++, count++) {
            long at = arriveBy ? boardings.get(boardings.size() - 1 - k) : boardings.get(k);
            routes.add(route(line, stops, board, alight, at, rideSecs, walkInSecs, walkOutSecs, from, to, zone));
        }
        return routes;
    }

    private static JsonObject route(JsonObject line, List<JsonObject> stops, int board, int alight, long boardAt, long rideSecs,
                                    long walkInSecs, long walkOutSecs, double[] from, double[] to, TimeZone zone) {
        long depart = boardAt - walkInSecs;
        long arrive = boardAt + rideSecs + walkOutSecs;
        List<double[]> all = new ArrayList<>();
        JsonArray steps = new JsonArray();
        double[] boardPoint = point(stops.get(board));
        double[] alightPoint = point(stops.get(alight));
        if (meters(from[0], from[1], boardPoint[0], boardPoint[1]) >= 10) {
            steps.add(walk(from, boardPoint, "Walk to " + stops.get(board).get("name").getAsString(), walkInSecs, all));
        }
        List<double[]> ridePoints = new ArrayList<>();
        double rideMeters = 0;
        int direction = alight > board ? 1 : -1;
        for (int i = board; i != alight + direction; i += direction) {
            double[] p = point(stops.get(i));
            if (!ridePoints.isEmpty()) {
                double[] last = ridePoints.get(ridePoints.size() - 1);
                rideMeters += meters(last[0], last[1], p[0], p[1]);
            }
            ridePoints.add(p);
        }
        all.addAll(ridePoints);
        String headsign = stops.get(direction > 0 ? stops.size() - 1 : 0).get("name").getAsString();
        String vehicle = line.get("vehicle").getAsString();
        String vehicleName = vehicle.equals("RAIL") ? "Train" : vehicle.charAt(0) + vehicle.substring(1).toLowerCase(Locale.US);
        JsonObject ride = step("TRANSIT", vehicleName + " toward " + headsign, rideSecs, rideMeters, ridePoints);
        ride.add("transit_details", StubServer.obj("departure_time", timeValue(boardAt, zone),
                "arrival_time", timeValue(boardAt + rideSecs, zone), "num_stops", Math.abs(alight - board), "headsign", headsign,
                "departure_stop", StubServer.obj("name", stops.get(board).get("name"), "location", location(boardPoint[0], boardPoint[1])),
                "arrival_stop", StubServer.obj("name", stops.get(alight).get("name"), "location", location(alightPoint[0], alightPoint[1])),
                "line", StubServer.obj("short_name", line.get("short_name"), "name", line.get("name"), "color", line.get("color"),
                        "vehicle", StubServer.obj("type", vehicle, "name", vehicleName))));
        steps.add(ride);
        if (meters(alightPoint[0], alightPoint[1], to[0], to[1]) >= 10) {
            steps.add(walk(alightPoint, to, "Walk to your destination", walkOutSecs, all));
        }
        double north = -90, south = 90, east = -180, west = 180;
        for (double[] p : all) {
            north = Math.max(north, p[0]);
            south = Math.min(south, p[0]);
            east = Math.max(east, p[1]);
            west = Math.min(west, p[1]);
        }
        JsonArray legs = new JsonArray();
        legs.add(StubServer.obj("departure_time", timeValue(depart, zone), "arrival_time", timeValue(arrive, zone),
                "duration", duration(arrive - depart), "steps", steps));
        // The route has no overview_polyline, which Directions API routes include; here only each
        // step carries a polyline.
        return StubServer.obj("summary", line.get("name"), "bounds", StubServer.obj("northeast", location(north, east),
                "southwest", location(south, west)), "legs", legs);
    }

    private static JsonObject walk(double[] start, double[] end, String text, long secs, List<double[]> all) {
        List<double[]> points = new ArrayList<>();
        points.add(start);
        points.add(end);
        all.addAll(points);
        return step("WALKING", text, secs, meters(start[0], start[1], end[0], end[1]), points);
    }

    private static JsonObject step(String mode, String text, long secs, double meters, List<double[]> points) {
        double[] start = points.get(0);
        double[] end = points.get(points.size() - 1);
        return StubServer.obj("travel_mode", mode, "html_instructions", text, "duration", duration(secs),
                "distance", StubServer.obj("value", Math.round(meters), "text", String.format(Locale.US, "%.1f mi", meters / 1609.34)),
                "polyline", StubServer.obj("points", encode(points)),
                "start_location", location(start[0], start[1]), "end_location", location(end[0], end[1]));
    }

    private static JsonObject timeValue(long epochSeconds, TimeZone zone) {
        return StubServer.obj("value", epochSeconds, "text", StubServer.format("h:mm a", epochSeconds * 1000, zone),
                "time_zone", zone.getID());
    }

    private static JsonObject duration(long secs) {
        long minutes = Math.max(1, Math.round(secs / 60.0));
        return StubServer.obj("value", secs, "text", minutes + (minutes == 1 ? " min" : " mins"));
    }

    private static int minutes(JsonObject line, String key) {
        String[] parts = line.get(key).getAsString().split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /** Encodes points in the polyline format the app decodes (PolyUtil). */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encode(lat - lastLat, out);
            encode(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encode(long value, StringBuilder out) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            out.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        out.append((char) (value + 63));
    }
}

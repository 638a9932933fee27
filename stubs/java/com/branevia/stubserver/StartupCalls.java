package com.branevia.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Startup calls of the stub server: the operator's settings document, the server strings (by
 * language and version), the white-label menu links and the operator list; also the operator's
 * web pages and images, and the bug-report upload (multipart form with a log file).
 */
class StartupCalls {

    static void register(final StubServer server) {
        server.register("getOperatorSettings", call -> {
            JsonObject operator = server.operator(call.getInt("operatorid", -1));
            if (operator == null) return StubServer.fail(404, 404, "Unknown operator");
            return StubServer.ok(operator.get("settings"));
        });

        server.register("getServerStrings", call -> {
            if (server.operator(call.getInt("operatorid", -1)) == null) return StubServer.fail(404, 404, "Unknown operator");
            String language = call.get("locale").split("_")[0];
            JsonObject document = server.strings.getAsJsonObject(server.strings.has(language) ? language : "en");
            if (document.get("0_version").getAsString().equals(call.get("version"))) return StubServer.status(204);
            JsonObject data = document.deepCopy();
            // Stop names are strings too: route-based fares name their stops by these keys.
            for (JsonElement place : server.places.getAsJsonArray("places")) {
                JsonObject p = place.getAsJsonObject();
                data.addProperty("stop_" + p.get("place_id").getAsString(), p.get("name").getAsString());
            }
            return StubServer.ok(data);
        });

        server.register("getWhitelabelAppSettings", call -> {
            String operatorId = call.get("operatorid");
            if (server.operator(call.getInt("operatorid", -1)) == null) return StubServer.fail(404, 404, "Unknown operator");
            return StubServer.ok(server.links.has(operatorId) ? server.links.get(operatorId) : new JsonObject());
        });

        server.register("getOperators", call -> {
            List<JsonObject> all = new ArrayList<>();
            for (JsonElement operator : server.operators) all.add(operator.getAsJsonObject());
            all.sort((a, b) -> a.get("name").getAsString().compareToIgnoreCase(b.get("name").getAsString()));
            JsonArray alphabetical = new JsonArray();
            for (JsonObject operator : all) alphabetical.add(summary(operator));
            // Nearby operators (within 25 km of the device position), nearest first.
            JsonArray near = new JsonArray();
            try {
                final double lat = Double.parseDouble(call.get("lat"));
                final double lng = Double.parseDouble(call.get("lng"));
                all.sort((a, b) -> Double.compare(distance(a, lat, lng), distance(b, lat, lng)));
                for (JsonObject operator : all) {
                    if (distance(operator, lat, lng) < 25000) near.add(summary(operator));
                }
            } catch (NumberFormatException noPosition) {
                // without a position there is no nearby list
            }
            return StubServer.ok(StubServer.obj("alphabetical", alphabetical, "location", near));
        });

        server.register("pages/*", call -> file(server, "pages/" + call.path.substring(6) + ".html", "text/html; charset=utf-8"));
        server.register("images/*", call -> file(server, "images/" + call.path.substring(7), "image/png"));

        server.register("apps/v7/shared/core/logger.php", call -> {
            StubServer.BugReport report = parseMultipart(call);
            if (report == null || report.file == null) {
                return new StubServer.Page(400, "application/json",
                        StubServer.fail(400, 400, "A multipart form with a file is required").toString().getBytes(StandardCharsets.UTF_8));
            }
            server.bugReports.add(report);
            server.log("Bug report from parker " + report.fields.get("id") + ": " + report.fields.get("comment")
                    + " (" + report.file.length + " bytes in " + report.fileName + ")");
            return StubServer.obj("status", 200, "reportid", server.bugReports.size());
        });
    }

    private static JsonObject summary(JsonObject operator) {
        return StubServer.obj("id", operator.get("id"), "name", operator.get("name"), "icon", operator.get("icon"));
    }

    static double distance(JsonObject point, double lat, double lng) {
        return PlaceCalls.meters(point.get("lat").getAsDouble(), point.get("lng").getAsDouble(), lat, lng);
    }

    private static StubServer.Page file(StubServer server, String name, String type) throws Exception {
        File file = server.dataFile(name);
        if (name.contains("..") || !file.isFile()) {
            return new StubServer.Page(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
        return new StubServer.Page(200, type, Files.readAllBytes(file.toPath()));
    }

    /** Reads a multipart/form-data body into fields and one file, or null when it is not one. */
    private static StubServer.BugReport parseMultipart(StubServer.Call call) {
        if (call.contentType == null || !call.contentType.startsWith("multipart/form-data")) return null;
        String boundary = "--" + call.contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        // ISO-8859-1 maps each byte to one char, so binary parts survive the round trip.
        String body = new String(call.body, StandardCharsets.ISO_8859_1);
        StubServer.BugReport report = new StubServer.BugReport();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\"")) {
                report.fileName = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                report.file = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                report.fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return report;
    }
}

package com.branevia.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Ticket calls of the stub server: fares (with the student fare shown only for the active
 * eligibility and daily usage windows), zone-priced route info, cart pricing with discount codes,
 * purchase by card, wallet or free, later activation of stored tickets, the parker's transit
 * sessions (with QR content and expiry), history and e-mailed receipts.
 */
class TicketCalls {

    static void register(final StubServer server) {
        server.register("getFares", call -> {
            JsonObject operator = server.operator(call.getInt("operatorid", -1));
            if (operator == null) return StubServer.fail(404, 404, "Unknown operator");
            JsonArray list = new JsonArray();
            JsonElement transit = operator.getAsJsonObject("settings").get("transit_enabled");
            if (transit == null || transit.getAsInt() != 1) return StubServer.ok(list);
            Account account = server.sessionAccount(call);
            String deal = account == null ? null : account.activeDeal();
            for (JsonElement element : server.fareData.getAsJsonArray("fares")) {
                JsonObject fare = element.getAsJsonObject();
                if (fare.has("eligibility") && !fare.get("eligibility").getAsString().equals(deal)) continue;
                list.add(fareJson(fare, server.zone(call)));
            }
            return StubServer.ok(list);
        });

        // Route-based fares: every pair of stops on the fare's line, priced by the zones crossed.
        server.register("getRiderClassRouteInfo", call -> {
            JsonObject fare = fare(server, call.get("fareid"));
            if (fare == null || !fare.has("classes")) return StubServer.fail(404, 404, "No route-based fare " + call.get("fareid"));
            JsonObject line = PlaceCalls.line(server, fare.get("line").getAsString());
            JsonArray stops = line.getAsJsonArray("stops");
            JsonArray zones = line.getAsJsonArray("zones");
            JsonArray classes = new JsonArray();
            for (JsonElement element : fare.getAsJsonArray("classes")) {
                JsonObject riderClass = element.getAsJsonObject();
                JsonArray tickets = riderClass.getAsJsonArray("tickets");
                JsonArray routes = new JsonArray();
                for (int i = 0; i < stops.size(); i++) {
                    JsonArray ends = new JsonArray();
                    for (int j = 0; j < stops.size(); j++) {
                        if (i == j) continue;
                        int crossed = Math.abs(zones.get(i).getAsInt() - zones.get(j).getAsInt());
                        ends.add(stop(stops.get(j).getAsString(), tickets.get(Math.min(crossed, tickets.size() - 1)).getAsString()));
                    }
                    JsonObject start = stop(stops.get(i).getAsString(), "");
                    start.add("end", ends);
                    routes.add(StubServer.obj("start", start));
                }
                classes.add(StubServer.obj("id", riderClass.get("id"), "name_string_key", riderClass.get("name_string_key"), "routes", routes));
            }
            return StubServer.ok(StubServer.obj("classes", classes));
        });

        server.register("calculatetransitrate", call -> {
            Account account = server.sessionAccount(call);
            if (account == null || !account.id.equals(call.get("parkerid"))) return StubServer.fail(403, 851, "Not signed in");
            return price(server, account, call.json("jsonParams"), call);
        });

        server.register("startriding", call -> {
            Account account = server.sessionAccount(call);
            JsonObject request = call.json("jsonParams");
            if (account == null || !request.has("parkerId") || !account.id.equals(request.get("parkerId").getAsString())) {
                return StubServer.fail(403, 851, "Not signed in");
            }
            JsonObject priced = price(server, account, request, call);
            if (priced.get("status").getAsInt() != 200) return priced;
            JsonObject rates = priced.getAsJsonObject("data");
            int due = rates.get("rateincents").getAsInt() - rates.get("validatedamountincents").getAsInt();
            JsonArray options = request.has("paymentoptions") ? request.getAsJsonArray("paymentoptions") : new JsonArray();
            JsonObject option = options.size() > 0 ? options.get(0).getAsJsonObject() : new JsonObject();
            String billing = option.has("billingtypeid") ? option.get("billingtypeid").getAsString() : "";
            String tail = "";
            switch (billing) {
                case "1": {
                    Account.Card card = account.card(option.has("cardid") ? option.get("cardid").getAsString() : "");
                    if (card == null) return StubServer.fail(400, 101, "No payment card");
                    if (WalletCalls.expired(card.expMonth, card.expYear)) return StubServer.fail(400, 100, "The card has expired");
                    server.log("Charged " + StubServer.dollars(due) + " to " + card.type + " ending " + card.tail());
                    tail = card.tail();
                    break;
                }
                case "2": {
                    Account.Wallet wallet = account.wallet(option.has("zonecashid") ? option.get("zonecashid").getAsString() : "");
                    if (wallet == null) return StubServer.fail(400, 105, "Unknown wallet");
                    JsonObject refused = WalletCalls.spend(server, account, wallet, due, call);
                    if (refused != null) return refused;
                    break;
                }
                case "3":
                    if (due != 0) return StubServer.fail(400, 101, "This purchase needs a payment method");
                    break;
                case "5":
                    if (!account.paypalApproved) return StubServer.fail(400, 106, "PayPal is not set up for this account");
                    break;
                default:
                    return StubServer.fail(400, 102, "Unknown payment method");
            }
            String purchaseId = server.newId();
            long now = System.currentTimeMillis();
            boolean useNow = request.has("delaySession") && "0".equals(request.get("delaySession").getAsString());
            String route = request.has("routejson") ? request.get("routejson").getAsString() : null;
            JsonArray subItems = new JsonArray();
            String fareNames = "";
            for (JsonElement element : request.getAsJsonArray("tickets")) {
                JsonObject line = element.getAsJsonObject();
                JsonObject ticket = rates.getAsJsonObject("tickets").getAsJsonObject(line.get("id").getAsString());
                JsonObject fare = fare(server, ticket.get("fare_id").getAsString());
                int number = line.get("number").getAsInt();
                for (int i = 0; i < number; i++) {
                    Account.Ride ride = new Account.Ride();
                    ride.purchaseId = purchaseId;
                    ride.unitId = server.newId();
                    ride.fareId = fare.get("id").getAsString();
                    ride.fareName = fare.get("farename").getAsString();
                    ride.ticket = ticket.deepCopy();
                    if (route != null) ride.ticket.addProperty("route_json", route);
                    ride.durationSecs = ticket.get("durationinsecs").getAsLong();
                    ride.confirmation = confirmation(ride, purchaseId, now, server.zone(call));
                    if (useNow && usable(fare, server.zone(call), now)) start(server, ride, now);
                    account.rides.add(ride);
                }
                if (!fareNames.contains(ticket.get("fare_name").getAsString())) {
                    fareNames += (fareNames.isEmpty() ? "" : ", ") + ticket.get("fare_name").getAsString();
                }
                JsonArray items = new JsonArray();
                items.add(item("Quantity", String.valueOf(number)));
                items.add(item("Price", StubServer.dollars(ticket.get("rateincents").getAsInt())));
                subItems.add(StubServer.obj("name", ticket.get("name"), "items", items));
            }
            String when = StubServer.format("MM/dd/yyyy hh:mm a", now, server.zone(call));
            account.history.add(0, StubServer.obj("parkerentryid", purchaseId, "record_type", "transit", "farename", fareNames,
                    "zonename", fareNames, "zonenumber", "", "cardtail", tail, "purchase_date", when, "formatted_entrytime", when,
                    "ticket_fee_in_cents", due, "formatted_totalfeeincents", StubServer.dollars(due),
                    "historydetailitems", rates.get("feesummary"), "historysubitems", subItems));
            server.log("Purchase " + purchaseId + " by account " + account.id + ": " + fareNames + ", " + StubServer.dollars(due));
            JsonArray entry = new JsonArray();
            entry.add(purchaseId);
            return StubServer.ok(StubServer.obj("entry", entry));
        });

        server.register("startdelayedriding", call -> {
            Account account = server.sessionAccount(call);
            if (account == null) return StubServer.fail(403, 851, "Not signed in");
            JsonArray chosen = call.json("jsonParams").getAsJsonArray("tickets");
            if (chosen == null || chosen.size() == 0) return StubServer.fail(400, 404, "No tickets chosen");
            long now = System.currentTimeMillis();
            java.util.List<Account.Ride> rides = new java.util.ArrayList<>();
            for (JsonElement element : chosen) {
                String unitId = element.getAsJsonObject().get("ticketspurchase_ptticket_id").getAsString();
                Account.Ride ride = null;
                for (Account.Ride candidate : account.rides) {
                    if (candidate.unitId.equals(unitId)) ride = candidate;
                }
                if (ride == null) return StubServer.fail(400, 404, "Unknown ticket " + unitId);
                if (ride.start > 0) return StubServer.fail(400, 405, "The ticket was already used");
                if (!usable(fare(server, ride.fareId), server.zone(call), now)) return StubServer.fail(400, 406, "The ticket cannot be used now");
                rides.add(ride);
            }
            for (Account.Ride ride : rides) start(server, ride, now);
            return StubServer.ok(StubServer.obj("activated", rides.size()));
        });

        server.register("getHistory", call -> {
            Account account = server.sessionAccount(call);
            if (account == null || !account.id.equals(call.get("parkerid"))) return StubServer.fail(403, 851, "Not signed in");
            JsonArray rows = new JsonArray();
            for (JsonObject row : account.history) {
                if (call.flag("includetransit") || !"transit".equals(row.get("record_type").getAsString())) rows.add(row);
            }
            int from = Math.max(0, call.getInt("from", 0));
            int until = Math.min(rows.size(), call.getInt("until", rows.size()));
            if (from >= until) return StubServer.fail(404, 404, "No more history");
            JsonArray page = new JsonArray();
            for (int i = from; i < until; i++) page.add(rows.get(i));
            return StubServer.ok(page);
        });

        server.register("sendParkingReceipt", call -> receipt(server, call, false));
        server.register("sendridingreceipt", call -> receipt(server, call, true));
    }

    static JsonObject fare(StubServer server, String fareId) {
        for (JsonElement fare : server.fareData.getAsJsonArray("fares")) {
            if (fare.getAsJsonObject().get("id").getAsString().equals(fareId)) return fare.getAsJsonObject();
        }
        return null;
    }

    /** Prices the cart {"tickets":[{"id","number"}], "validationcode"}: the calculatetransitrate reply. */
    private static JsonObject price(StubServer server, Account account, JsonObject request, StubServer.Call call) {
        TimeZone zone = server.zone(call);
        JsonArray lines = request.has("tickets") ? request.getAsJsonArray("tickets") : new JsonArray();
        if (lines.size() == 0) return StubServer.fail(400, 409, "The cart is empty");
        int total = 0;
        JsonObject tickets = new JsonObject();
        JsonArray summary = new JsonArray();
        for (JsonElement element : lines) {
            JsonObject line = element.getAsJsonObject();
            String id = line.get("id").getAsString();
            int number = line.has("number") ? line.get("number").getAsInt() : 1;
            JsonObject fare = null;
            JsonObject ticket = null;
            for (JsonElement f : server.fareData.getAsJsonArray("fares")) {
                for (JsonElement t : f.getAsJsonObject().getAsJsonArray("tickets")) {
                    if (t.getAsJsonObject().get("id").getAsString().equals(id)) {
                        fare = f.getAsJsonObject();
                        ticket = t.getAsJsonObject();
                    }
                }
            }
            if (ticket == null) return StubServer.fail(400, 404, "Unknown ticket " + id);
            if (fare.has("eligibility") && !fare.get("eligibility").getAsString().equals(account.activeDeal())) {
                return StubServer.fail(400, 411, ticket.get("name").getAsString() + " needs an active eligibility");
            }
            if (number < ticket.get("min_quantity").getAsInt() || number > ticket.get("max_quantity").getAsInt()) {
                return StubServer.fail(400, 410, "At most " + ticket.get("max_quantity").getAsInt() + " of " + ticket.get("name").getAsString());
            }
            int cost = number * (ticket.get("rateincents").getAsInt() + ticket.get("conveniencefeeincents").getAsInt());
            total += cost;
            tickets.add(id, ticketJson(fare, ticket, zone));
            summary.add(item(number + " x " + ticket.get("name").getAsString(), StubServer.dollars(cost)));
        }
        String code = request.has("validationcode") ? request.get("validationcode").getAsString().trim() : "";
        int validated = 0;
        if (!code.isEmpty()) {
            JsonObject discount = null;
            for (JsonElement element : server.fareData.getAsJsonArray("validationcodes")) {
                if (element.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(code)) discount = element.getAsJsonObject();
            }
            if (discount == null) return StubServer.fail(400, 402, "Unknown code " + code);
            String today = StubServer.format("yyyy-MM-dd", System.currentTimeMillis(), zone);
            if (today.compareTo(discount.get("valid_until").getAsString()) > 0) return StubServer.fail(400, 403, "The code " + code + " has expired");
            validated = total * discount.get("percent").getAsInt() / 100;
            code = discount.get("code").getAsString();
            summary.add(item("Discount " + code, StubServer.dollars(-validated)));
        }
        summary.add(item("Total", StubServer.dollars(total - validated)));
        return StubServer.ok(StubServer.obj("rateincents", total, "validatedamountincents", validated, "validationcode", code,
                "feesummary", summary, "tickets", tickets));
    }

    /** The fare as getFares lists it: seed keys the app does not read are dropped, windows filled in. */
    private static JsonObject fareJson(JsonObject seed, TimeZone zone) {
        JsonObject fare = seed.deepCopy();
        fare.remove("classes");
        fare.remove("line");
        fare.remove("eligibility");
        fare.remove("window");
        long[] window = window(seed, zone, System.currentTimeMillis());
        if (window != null) {
            fare.addProperty("usagesince", StubServer.format("yyyy-MM-dd HH:mm:ss", window[0], zone));
            fare.addProperty("usageuntil", StubServer.format("yyyy-MM-dd HH:mm:ss", window[1], zone));
            fare.addProperty("usagesince_utc", StubServer.utc(window[0]));
            fare.addProperty("usageuntil_utc", StubServer.utc(window[1]));
        }
        JsonArray tickets = new JsonArray();
        for (JsonElement ticket : seed.getAsJsonArray("tickets")) tickets.add(ticketJson(seed, ticket.getAsJsonObject(), zone));
        fare.add("tickets", tickets);
        return fare;
    }

    /** The ticket with its fare and today's usage window (UTC, plus local text). */
    private static JsonObject ticketJson(JsonObject fare, JsonObject seed, TimeZone zone) {
        JsonObject ticket = seed.deepCopy();
        ticket.add("fare_id", fare.get("id"));
        ticket.add("fare_name", fare.get("farename"));
        long[] window = window(fare, zone, System.currentTimeMillis());
        if (window != null) {
            ticket.addProperty("usagesince", StubServer.utc(window[0]));
            ticket.addProperty("usageuntil", StubServer.utc(window[1]));
            ticket.addProperty("usagesince_timezone", StubServer.format("HH:mm", window[0], zone));
            ticket.addProperty("usageuntil_timezone", StubServer.format("HH:mm", window[1], zone));
        }
        return ticket;
    }

    /** Today's [start, end] in millis of a fare with a daily "window" ["HH:mm","HH:mm"], or null. */
    private static long[] window(JsonObject fare, TimeZone zone, long now) {
        if (!fare.has("window")) return null;
        long[] result = new long[2];
        for (int i = 0; i < 2; i++) {
            String[] time = fare.getAsJsonArray("window").get(i).getAsString().split(":");
            Calendar day = Calendar.getInstance(zone);
            day.setTimeInMillis(now);
            day.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
            day.set(Calendar.MINUTE, Integer.parseInt(time[1]));
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            result[i] = day.getTimeInMillis();
        }
        return result;
    }

    private static boolean usable(JsonObject fare, TimeZone zone, long now) {
        long[] window = window(fare, zone, now);
        return window == null || (window[0] < now && now < window[1]);
    }

    private static void start(StubServer server, Account.Ride ride, long now) {
        ride.start = now;
        ride.usageId = server.newId();
    }

    private static JsonObject stop(String placeId, String ticketId) {
        return StubServer.obj("id", placeId, "name_string_key", "stop_" + placeId, "ticket_id", ticketId);
    }

    static JsonObject item(String label, String value) {
        return StubServer.obj("namelabel", label, "namevalue", value, "shortnamelabel", label, "shortnamevalue", value);
    }

    private static JsonArray confirmation(Account.Ride ride, String purchaseId, long now, TimeZone zone) {
        JsonArray items = new JsonArray();
        items.add(item("Fare", ride.fareName));
        items.add(item("Ticket", ride.ticket.get("name").getAsString()));
        items.add(item("Price", "$" + ride.ticket.get("price").getAsString()));
        items.add(item("Purchase", purchaseId));
        items.add(item("Bought", StubServer.format("MM/dd/yyyy hh:mm a", now, zone)));
        return items;
    }

    /** The parker's tickets as TransitSessions; tickets that ran out over a day ago are left out. */
    static JsonArray sessions(StubServer server, Account account, StubServer.Call call) {
        long now = System.currentTimeMillis();
        JsonArray list = new JsonArray();
        for (Account.Ride ride : account.rides) {
            long end = ride.start + ride.durationSecs * 1000;
            if (ride.start > 0 && now - end > 24 * 3600 * 1000L) continue;
            boolean started = ride.start > 0;
            JsonArray tickets = new JsonArray();
            tickets.add(ticketJson(fare(server, ride.fareId), ride.ticket, server.zone(call)));
            list.add(StubServer.obj("ticketsusage_id", started ? ride.usageId : "", "ticketspurchase_id", ride.purchaseId,
                    "ticketspurchase_ptticket_id", ride.unitId, "fare_id", ride.fareId, "farename", ride.fareName,
                    "starttime_utc", started ? StubServer.utc(ride.start) : null, "endtime_utc", started ? StubServer.utc(end) : null,
                    "sessioncontent", "", "changes", "",
                    "qrcontent", started ? "BT|" + ride.usageId + "|" + ride.ticket.get("id").getAsString() + "|[TimeUTC]|[Location]|[time]" : "",
                    "ticketdurationinsecs", started ? (now - ride.start) / 1000 : 0,
                    "timetologoffinsecs", started ? Math.max(0, (end - now) / 1000) : 0,
                    "confirmationitems", ride.confirmation, "tickets", tickets));
        }
        return list;
    }

    private static JsonObject receipt(StubServer server, StubServer.Call call, boolean transit) {
        Account account = server.sessionAccount(call);
        if (account == null) return StubServer.fail(403, 851, "Not signed in");
        JsonObject entry = null;
        for (JsonObject row : account.history) {
            if (row.get("parkerentryid").getAsString().equals(call.get("entryid"))) entry = row;
        }
        if (entry == null || transit != "transit".equals(entry.get("record_type").getAsString())) {
            return StubServer.fail(404, 404, "Unknown entry " + call.get("entryid"));
        }
        if (!account.email.matches("[^@\\s]+@[^@\\s]+\\.[a-zA-Z]{2,}")) return StubServer.fail(400, 706, "No valid e-mail address");
        account.receiptsSent.add(call.get("entryid"));
        server.log("E-MAIL to " + account.email + ": receipt for entry " + call.get("entryid"));
        return StubServer.obj("status", 200, "email", account.email);
    }
}

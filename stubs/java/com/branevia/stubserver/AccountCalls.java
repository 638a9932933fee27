package com.branevia.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Account calls of the stub server: verification codes (sent to the log, standing in for the
 * SMS/e-mail sender), account creation, PIN sign-in with the one-device lock, PIN reset, push
 * registration, parker status, profile, reminder/receipt options, states and countries, and the
 * eligibility programmes.
 */
class AccountCalls {

    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[a-zA-Z]{2,}";

    static void register(final StubServer server) {
        server.register("startVerification", call -> {
            String method = call.get("method");
            String contact;
            if ("email".equals(method)) {
                contact = call.get("emailaddress").toLowerCase();
                if (!contact.matches(EMAIL)) return StubServer.fail(400, 301, "Invalid e-mail address");
            } else if ("sms".equals(method) || "call".equals(method)) {
                contact = digits(call.get("phonenumber"));
                if (!"+1".equals(call.get("phoneprefix")) || !contact.matches("[2-9][0-9]{9}")) {
                    return StubServer.fail(400, 301, "Invalid phone number");
                }
            } else {
                return StubServer.fail(400, 300, "Unknown verification method");
            }
            String code = String.valueOf(100 + StubServer.RANDOM.nextInt(900));
            server.codes.put(contact, code);
            server.log(method.toUpperCase() + " to " + contact + ": your verification code is " + code);
            return StubServer.ok();
        });

        server.register("verifyCode", call -> verify(server, digits(call.get("phonenumber")), call.get("code")));
        server.register("verifyCodeEmail", call -> verify(server, call.get("emailaddress").toLowerCase(), call.get("code")));

        server.register("getPhoneNumberStatus", call -> {
            Account account = server.byContact(digits(call.get("phonenumber")));
            return StubServer.ok(StubServer.obj("registered", account != null, "haspin", account != null && account.pin != null));
        });

        server.register("saveParker", call -> {
            String contact = server.verifications.get(call.get("ppverifiedparker"));
            if (contact == null) return StubServer.fail(403, 851, "The phone number or e-mail address is not verified");
            if (!call.get("pin").matches("[0-9]{4}")) return StubServer.fail(400, 207, "The PIN must have 4 digits");
            Account account = server.byContact(contact);
            if (account == null) {
                account = new Account();
                account.id = server.newId();
                account.phoneId = server.newId();
                if (contact.contains("@")) {
                    account.email = contact;
                    account.emailVerified = true;
                } else {
                    account.phone = contact;
                    account.phoneVerified = true;
                }
                server.accounts.put(account.id, account);
            } else if (account.pin != null) {
                return StubServer.fail(409, 208, "The account already has a PIN");
            }
            account.pin = call.get("pin");
            server.log("Account " + account.id + " created for " + contact);
            return StubServer.ok(StubServer.obj("phoneid", account.phoneId, "parkerid", account.id));
        });

        server.register("verifyPin", call -> {
            Account account = server.accounts.get(call.get("parkerid"));
            if (account == null) return StubServer.fail(404, 404, "Unknown parker");
            if (account != server.verifiedAccount(call)) return StubServer.fail(403, 851, "The device is not verified for this account");
            if (!call.get("pin").equals(account.pin)) return StubServer.fail(401, 206, "Wrong PIN");
            String device = call.get("app_uuid");
            JsonElement lock = server.settings(call).get("transit_security_app_uuid_enabled");
            if ((lock == null || lock.getAsInt() == 1) && account.device != null && !account.device.equals(device)) {
                if (!call.flag("appswitch") || account.deviceChangesAllowed <= 0) {
                    JsonObject locked = StubServer.fail(460, 856, "The account is in use on another device");
                    locked.add("data", StubServer.obj("changes_allowed", account.deviceChangesAllowed));
                    return locked;
                }
                account.deviceChangesAllowed--;
                server.log("Account " + account.id + " moved to device " + device);
            }
            account.device = device;
            String session = StubServer.newKey();
            server.sessions.put(session, account.id);
            return StubServer.ok(StubServer.obj("ppsessiondata", session));
        });

        server.register("updateParkerPin", call -> {
            Account account = server.verifiedAccount(call);
            if (account == null || !account.id.equals(call.get("parkerid"))) return StubServer.fail(403, 851, "Not verified");
            if (!account.pinResetAllowed) return StubServer.fail(403, 209, "No PIN reset was started");
            if (!call.get("pin").matches("[0-9]{4}")) return StubServer.fail(400, 207, "The PIN must have 4 digits");
            account.pin = call.get("pin");
            account.pinResetAllowed = false;
            server.log("PIN of account " + account.id + " changed");
            return StubServer.ok();
        });

        // Without a saved card there is nothing to prove the account by, so the reset is let through.
        server.register("checkForPinResetBypass", call -> {
            Account account = server.verifiedAccount(call);
            if (account == null || !account.id.equals(call.get("parkerid"))) return StubServer.fail(403, 851, "Not verified");
            if (!account.cards.isEmpty()) return StubServer.fail(404, 404, "Re-enter the saved card to reset the PIN");
            account.bypassId = StubServer.newKey();
            account.pinResetAllowed = true;
            return StubServer.ok(StubServer.obj("bypassid", account.bypassId));
        });

        server.register("acceptedPinResetBypass", call -> {
            for (Account account : server.accounts.values()) {
                if (call.get("bypassid").equals(account.bypassId)) {
                    account.bypassId = null;
                    return StubServer.ok();
                }
            }
            return StubServer.fail(404, 404, "Unknown bypass");
        });

        server.register("beginResetPinProcess", call -> {
            Account account = server.verifiedAccount(call);
            if (account == null || !account.id.equals(call.get("parkerid"))) return StubServer.fail(404, 404, "Unknown parker");
            if (account.cards.isEmpty()) {
                account.resetCardId = "";
                return StubServer.ok(StubServer.obj("cardid", "", "newCardOk", true));
            }
            Account.Card card = account.cards.get(0);
            account.resetCardId = card.id;
            return StubServer.ok(StubServer.obj("cardid", card.id, "newCardOk", false,
                    "cardDetails", StubServer.obj("tail", card.tail(), "cardtype", card.type)));
        });

        server.register("registerforpush", call -> {
            Account account = server.verifiedAccount(call);
            if (account == null) return StubServer.fail(403, 851, "Not signed in");
            account.pushToken = call.get("pushtoken");
            return StubServer.ok();
        });

        server.register("getParkerStatus", call -> {
            Account account = server.accounts.get(call.get("parkerid"));
            if (account == null) return StubServer.fail(404, 404, "Unknown parker");
            if (account != server.verifiedAccount(call)) return StubServer.fail(403, 851, "Not signed in");
            JsonObject status = parkerStatus(server, account, call);
            status.add("helpnumber", server.settings(call).get("helpnumber"));
            return StubServer.ok(status);
        });

        server.register("getAccountInfo", call -> {
            Account account = server.sessionAccount(call);
            if (account == null || !account.id.equals(call.get("parkerid"))) return StubServer.fail(403, 851, "Not signed in");
            return StubServer.ok(StubServer.obj("sendreminder", account.sendReminder ? 1 : 0,
                    "enablereceipt", account.enableReceipt ? 1 : 0, "firstname", account.firstName,
                    "lastname", account.lastName, "phonenumber", account.phone, "emailaddress", account.email,
                    "address", account.address, "address2", account.address2, "city", account.city,
                    "stateabbreviation", account.state, "zipcode", account.zip, "country_abbreviation", account.country,
                    "emailtype_id", account.emailVerified ? "1" : "0", "phonetype_id", account.phoneVerified ? "1" : "0"));
        });

        server.register("updateAccountInfo", call -> {
            Account account = server.sessionAccount(call);
            if (account == null) return StubServer.fail(403, 851, "Not signed in");
            String email = call.get("emailaddress").toLowerCase();
            if (call.params.containsKey("emailaddress") && !email.equals(account.email)) {
                if (account.emailVerified) return StubServer.fail(400, 708, "The sign-in e-mail address cannot change");
                if (!email.isEmpty() && !email.matches(EMAIL)) return StubServer.fail(400, 706, "Invalid e-mail address");
                Account other = email.isEmpty() ? null : server.byContact(email);
                if (other != null && other != account) return StubServer.fail(400, 707, "The e-mail address belongs to another account");
            }
            String phone = digits(call.get("phonenumber"));
            if (call.params.containsKey("phonenumber") && !phone.equals(account.phone)) {
                if (account.phoneVerified) return StubServer.fail(400, 705, "The sign-in phone number cannot change");
                if (!phone.isEmpty() && !phone.matches("[2-9][0-9]{9}")) return StubServer.fail(400, 705, "Invalid phone number");
            }
            if (call.params.containsKey("emailaddress")) account.email = email;
            if (call.params.containsKey("phonenumber")) account.phone = phone;
            if (call.params.containsKey("firstname")) account.firstName = call.get("firstname");
            if (call.params.containsKey("lastname")) account.lastName = call.get("lastname");
            if (call.params.containsKey("paddress")) account.address = call.get("paddress");
            if (call.params.containsKey("paddress2")) account.address2 = call.get("paddress2");
            if (call.params.containsKey("paddresscity")) account.city = call.get("paddresscity");
            if (call.params.containsKey("paddressstateabbreviation")) account.state = call.get("paddressstateabbreviation");
            if (call.params.containsKey("paddresscountry")) account.country = call.get("paddresscountry");
            if (call.params.containsKey("paddresszip")) account.zip = call.get("paddresszip");
            return StubServer.ok();
        });

        server.register("updateOtherSettings", call -> {
            Account account = server.sessionAccount(call);
            if (account == null || !account.id.equals(call.get("parkerid"))) return StubServer.fail(403, 851, "Not signed in");
            if (call.flag("enablereceipt") && account.email.isEmpty()) return StubServer.fail(400, 706, "Receipts need an e-mail address");
            account.sendReminder = call.flag("sendreminder");
            account.enableReceipt = call.flag("enablereceipt");
            return StubServer.ok();
        });

        server.register("getStates", call -> {
            JsonObject states = server.geo.getAsJsonObject("states");
            String country = call.get("countryiso").toUpperCase();
            if (!states.has(country)) return StubServer.fail(404, 404, "No states for " + country);
            return StubServer.ok(StubServer.obj("stateabbreviation", states.get(country)));
        });

        server.register("getcountries", call -> StubServer.ok(server.geo.get("countries")));

        server.register("getEligibilities", call -> {
            Account account = server.sessionAccount(call);
            if (account == null) return StubServer.fail(403, 851, "Not signed in");
            JsonArray list = new JsonArray();
            if (call.flag("available")) {
                for (JsonElement programme : server.programmes) list.add(programme);
            } else {
                for (JsonObject entry : account.eligibilities) {
                    JsonObject row = programme(server, entry.get("verification_id").getAsString()).deepCopy();
                    for (String key : entry.keySet()) row.add(key, entry.get(key));
                    JsonArray details = new JsonArray();
                    details.add(StubServer.obj("add_date", entry.get("date_claimed"), "identifier", entry.get("identifier"),
                            "rate", row.get("rate"), "type_name", row.get("verification_type_name")));
                    row.add("discount_details", details);
                    list.add(row);
                }
            }
            return StubServer.ok(list);
        });

        server.register("getAssociates", call -> {
            Account account = server.sessionAccount(call);
            if (account == null) return StubServer.fail(403, 851, "Not signed in");
            JsonObject programme = programme(server, call.get("verificationid"));
            if (programme == null) return StubServer.fail(404, 404, "Unknown programme");
            String identifier = call.get("identifier");
            if (!identifier.matches(programme.get("identifier_pattern").getAsString())) {
                return StubServer.fail(400, 601, "The identifier is not recognised by " + programme.get("partner_name").getAsString());
            }
            for (JsonObject entry : account.eligibilities) {
                if (entry.get("verification_id").getAsString().equals(call.get("verificationid"))) {
                    return StubServer.fail(409, 602, "Already enrolled");
                }
            }
            account.eligibilities.add(StubServer.obj("verification_id", call.get("verificationid"), "identifier", identifier,
                    "date_claimed", StubServer.format("yyyy-MM-dd", System.currentTimeMillis(), server.zone(call)), "default", "0"));
            return StubServer.ok();
        });

        server.register("setDefaultDeal", call -> {
            Account account = server.sessionAccount(call);
            if (account == null) return StubServer.fail(403, 851, "Not signed in");
            JsonObject chosen = null;
            for (JsonObject entry : account.eligibilities) {
                if (entry.get("identifier").getAsString().equals(call.get("identifier"))) chosen = entry;
            }
            if (chosen == null) return StubServer.fail(404, 404, "Not enrolled");
            for (JsonObject entry : account.eligibilities) entry.addProperty("default", entry == chosen ? "1" : "0");
            return StubServer.ok();
        });
    }

    /** A phone number as its 10 digits, without the leading country code 1. */
    static String digits(String phone) {
        String digits = phone.replaceAll("[^0-9]", "");
        return digits.length() == 11 && digits.startsWith("1") ? digits.substring(1) : digits;
    }

    private static JsonObject verify(StubServer server, String contact, String code) {
        if (code.isEmpty() || !code.equals(server.codes.get(contact))) return StubServer.fail(404, 404, "Invalid code");
        server.codes.remove(contact);
        String key = StubServer.newKey();
        server.verifications.put(key, contact);
        Account account = server.byContact(contact);
        if (account != null) {
            if (contact.contains("@")) account.emailVerified = true;
            else account.phoneVerified = true;
        }
        boolean hasPin = account != null && account.pin != null;
        return StubServer.ok(StubServer.obj("ppverifiedparker", key, "haspin", hasPin,
                "phoneid", hasPin ? account.phoneId : "", "parkerid", hasPin ? account.id : "",
                "emailaddress", account == null ? "" : account.email));
    }

    static JsonObject programme(StubServer server, String verificationId) {
        for (JsonElement programme : server.programmes) {
            if (programme.getAsJsonObject().get("verification_id").getAsString().equals(verificationId)) {
                return programme.getAsJsonObject();
            }
        }
        return null;
    }

    /** The ParkerStatus document: profile flags, payment methods and transit sessions. */
    static JsonObject parkerStatus(StubServer server, Account account, StubServer.Call call) {
        return StubServer.obj("minversion", server.settings(call).get("android_minversion"),
                "hasemailaddress", !account.email.isEmpty(), "sendreminder", account.sendReminder,
                "enablereceipt", account.enableReceipt,
                "hasprofileinfo", !account.firstName.isEmpty() && !account.lastName.isEmpty(),
                "firstname", account.firstName, "lastname", account.lastName, "emailaddress", account.email,
                "paymentmethods", WalletCalls.paymentMethods(server, account), "paypalapproved", account.paypalApproved,
                "transit", TicketCalls.sessions(server, account, call));
    }
}

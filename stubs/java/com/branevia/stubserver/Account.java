package com.branevia.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One rider account held by the stub server, with its cards, stored-value wallets, bought
 * tickets (rides), history, eligibilities and the receipts it was sent. Fields are public so
 * that tests can read the server's state.
 */
public class Account {

    public String id;
    public String phoneId;
    public String phonePrefix = "+1";
    public String phone = "";
    public String email = "";
    public String pin;
    public boolean phoneVerified;
    public boolean emailVerified;
    public String firstName = "";
    public String lastName = "";
    public String address = "";
    public String address2 = "";
    public String city = "";
    public String state = "";
    public String zip = "";
    public String country = "US";
    public boolean sendReminder;
    public boolean enableReceipt;
    public boolean paypalApproved;
    /** The app installation (app_uuid) the account is bound to, and how many moves are left. */
    public String device;
    public int deviceChangesAllowed = 2;
    public String pushToken;
    /** PIN reset: the bypass handed out, the card to re-enter, and whether a new PIN may be set. */
    public String bypassId;
    public String resetCardId;
    public boolean pinResetAllowed;

    public final List<Card> cards = new ArrayList<>();
    public final List<Wallet> wallets = new ArrayList<>();
    public final List<Ride> rides = new ArrayList<>();
    /** History rows, newest first, in the shape getHistory returns. */
    public final List<JsonObject> history = new ArrayList<>();
    /** Enrolled eligibilities: verification_id, identifier, date_claimed, default ("1" = active). */
    public final List<JsonObject> eligibilities = new ArrayList<>();
    /** Ids of the history entries whose receipt was e-mailed. */
    public final List<String> receiptsSent = new ArrayList<>();

    /** A saved payment card; the number stays on the server. */
    public static class Card {
        public String id;
        public String number;
        public String expMonth;
        public String expYear;
        public String type;
        public String name = "";
        public String zip = "";

        public String tail() {
            return number.substring(number.length() - 4);
        }

        JsonObject toJson() {
            return StubServer.obj("cardid", id, "expmonth", expMonth, "expyear", expYear, "tail", tail(),
                    "cardtype", type, "name", name);
        }
    }

    /** A stored-value wallet bought from an offer. */
    public static class Wallet {
        public String id;
        public JsonObject offer;
        public int balance;
        public boolean autoRefill;
        public int refillAmount;
        public String cardId;
        public String lastDate = "";
        /** Transactions, newest first, in the shape getZoneCashHistory returns. */
        public final List<JsonObject> history = new ArrayList<>();
    }

    /** One bought ticket: inactive until started (start == 0), then active for durationSecs. */
    public static class Ride {
        public String purchaseId;
        public String unitId;
        public String usageId;
        public String fareId;
        public String fareName;
        public JsonObject ticket;
        public long start;
        public long durationSecs;
        public JsonArray confirmation;

        public boolean isActive(long now) {
            return start > 0 && now < start + durationSecs * 1000;
        }
    }

    Card card(String cardId) {
        for (Card card : cards) {
            if (card.id.equals(cardId)) return card;
        }
        return null;
    }

    Wallet wallet(String walletId) {
        for (Wallet wallet : wallets) {
            if (wallet.id.equals(walletId)) return wallet;
        }
        return null;
    }

    /** The verification id of the active (default) eligibility, or null. */
    String activeDeal() {
        for (JsonObject entry : eligibilities) {
            if ("1".equals(entry.get("default").getAsString())) return entry.get("verification_id").getAsString();
        }
        return null;
    }

    static Account fromSeed(JsonObject seed, StubServer server) {
        Account account = new Account();
        account.id = seed.get("parkerid").getAsString();
        account.phoneId = seed.get("phoneid").getAsString();
        account.phonePrefix = seed.get("phoneprefix").getAsString();
        account.phone = seed.get("phonenumber").getAsString();
        account.email = seed.get("emailaddress").getAsString();
        account.pin = seed.get("pin").getAsString();
        account.phoneVerified = !account.phone.isEmpty();
        account.firstName = seed.get("firstname").getAsString();
        account.lastName = seed.get("lastname").getAsString();
        account.address = seed.get("address").getAsString();
        account.address2 = seed.get("address2").getAsString();
        account.city = seed.get("city").getAsString();
        account.state = seed.get("state").getAsString();
        account.zip = seed.get("zip").getAsString();
        account.country = seed.get("country").getAsString();
        account.sendReminder = seed.get("sendreminder").getAsBoolean();
        account.enableReceipt = seed.get("enablereceipt").getAsBoolean();
        account.paypalApproved = seed.get("paypalapproved").getAsBoolean();
        account.deviceChangesAllowed = seed.get("devicechangesallowed").getAsInt();
        server.sessions.put(seed.get("sessionkey").getAsString(), account.id);
        server.verifications.put(seed.get("verificationkey").getAsString(), account.phone);
        for (JsonElement element : seed.getAsJsonArray("cards")) {
            JsonObject c = element.getAsJsonObject();
            Card card = new Card();
            card.id = c.get("cardid").getAsString();
            card.number = c.get("number").getAsString();
            card.expMonth = c.get("expmonth").getAsString();
            card.expYear = c.get("expyear").getAsString();
            card.type = WalletCalls.cardType(card.number);
            card.name = c.get("name").getAsString();
            card.zip = c.get("zip").getAsString();
            account.cards.add(card);
        }
        for (JsonElement element : seed.getAsJsonArray("wallets")) {
            JsonObject w = element.getAsJsonObject();
            Wallet wallet = new Wallet();
            wallet.id = w.get("id").getAsString();
            wallet.offer = WalletCalls.offer(server, w.get("offer").getAsString());
            wallet.balance = w.get("balanceincents").getAsInt();
            wallet.cardId = w.get("cardid").getAsString();
            wallet.autoRefill = w.get("autorefill").getAsBoolean();
            wallet.refillAmount = w.get("refillamountincents").getAsInt();
            wallet.lastDate = w.get("lastdate").getAsString();
            if (w.has("history")) {
                for (JsonElement row : w.getAsJsonArray("history")) wallet.history.add(row.getAsJsonObject());
            }
            account.wallets.add(wallet);
        }
        for (JsonElement element : seed.getAsJsonArray("history")) account.history.add(element.getAsJsonObject());
        for (JsonElement element : seed.getAsJsonArray("eligibilities")) account.eligibilities.add(element.getAsJsonObject());
        return account;
    }
}

/*
 * Turns each typed backend call into a map of parameter names and values, then hands that map and
 * the session key to callApiFunction. callApiFunction builds an APIRequest for the function's URL,
 * runs it, and has toResponse turn the raw body and HTTP code into an APIResponse. Nearly every
 * public call goes through call, which pairs up its varargs; the two map-taking calls first copy
 * the caller's map, then add or remove entries on the copy. The only shared state is the
 * OkHttpClient, built once under the class lock. The calls block, so they must not run on the main
 * thread, where Android rejects network I/O.
 */
package com.branevia.mobile.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.branevia.mobile.BuildConfig;
import com.branevia.mobile.TransitApplication;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static facade over the backend: one blocking call per server function, posted by APIRequest to
 * BuildConfig.API_BASE_URL + the function name and wrapped into an APIResponse. A body that parses
 * as a JSON object gives SUCCESS whatever its own "status"; an empty body SUCCESS_NO_DATA; no
 * body (offline, I/O error) or an unparsable one FAILURE with a null response. Never returns null.
 */
public class API {

    /** How the verification code reaches the rider; sent as the lower-case name. */
    public enum VerificationMethod { SMS, CALL, EMAIL }

    /**
     * Built lazily by getClient and then reused for the life of the process.
     */
    private static OkHttpClient client;

    /**
     * Being synchronized, two threads that ask at the same time get the same client rather than
     * building two. The connect timeout is 15 s and the read timeout 30 s.
     */
    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    public static boolean isNetworkConnected() {
        // Relies on TransitApplication.onCreate having stored the application context. That
        // context is used rather than an Activity's, so the check works from any thread or screen.
        ConnectivityManager manager = (ConnectivityManager) TransitApplication.getCustomAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as offline, so the method
        // returns false rather than throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Calls the server function by name with the given parameters (null values are dropped).
     */
    public static APIResponse callApiFunction(String functionName, HashMap<String, String> params, String sessionKey) {
        // The function name is appended directly to the base URL, so "getFares" is posted to the
        // base URL followed by "getFares".
        APIRequest request = new APIRequest(BuildConfig.API_BASE_URL + functionName, sessionKey);
        // Null params are allowed; the request is then sent with only the session key.
        if (params != null) request.addParams(params);
        // execute hands back the request itself, and toResponse reads the body and HTTP code from
        // it.
        return toResponse(request.execute());
    }

    /**
     * Calls a function with parameters given as name, value, name, value...
     */
    private static APIResponse call(String functionName, String sessionKey, String... namesAndValues) {
        HashMap<String, String> params = new HashMap<>();
        // Walks the varargs two at a time, pairing each name with the value after it. With ("a",
        // "1", "b"), i = 0 stores a = "1"; then i = 2 fails 3 < 3, so the unpaired trailing "b" is
        // dropped. A repeated name keeps its last value.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            params.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return callApiFunction(functionName, params, sessionKey);
    }

    private static APIResponse toResponse(APIRequest request) {
        APIResponse result = new APIResponse();
        String body = request.getResponse();
        // The status starts as FAILURE, so the null-body return, the non-2xx empty body and the
        // JSONException path all report failure without setting it again.
        result.status = Response.RequestStatus.FAILURE;
        if (body == null) return result;
        // An empty body counts as success only when the HTTP code is 2xx. A 204 gives
        // SUCCESS_NO_DATA, while a 500 with an empty body stays FAILURE.
        if (body.isEmpty()) {
            int code = request.getResponseCode();
            if (code >= 200 && code < 300) result.status = Response.RequestStatus.SUCCESS_NO_DATA;
            return result;
        }
        try {
            // Only a JSON object parses here. An array such as "[1]" or plain text throws
            // JSONException and leaves FAILURE with a null response.
            result.response = new JSONObject(body);
            result.status = Response.RequestStatus.SUCCESS;
        } catch (JSONException e) {
            result.response = null;
        }
        return result;
    }

    /**
     * Booleans go to the server as "1" or "0", never as "true" or "false".
     */
    private static String flag(boolean value) {
        return value ? "1" : "0";
    }

    // Startup and configuration

    public static APIResponse getServerStrings(int operatorId, String version, String sessionKey) {
        // The int operator id is sent as its decimal text, for example 12 becomes "12".
        return call("getServerStrings", sessionKey, "operatorid", String.valueOf(operatorId), "version", version);
    }

    public static APIResponse getOperatorSettings(String operatorId, String sessionKey) {
        return call("getOperatorSettings", sessionKey, "operatorid", operatorId);
    }

    public static APIResponse getWhitelabelAppSettings(String operatorId, String sessionKey) {
        return call("getWhitelabelAppSettings", sessionKey, "operatorid", operatorId);
    }

    public static APIResponse getOperators(String sessionKey) {
        return call("getOperators", sessionKey);
    }

    // Sign-in and verification

    public static APIResponse startVerification(VerificationMethod method, String phonePrefix, String phoneNumber, String sessionKey) {
        // Passes a null email. Since callApiFunction drops null values, no "emailaddress"
        // parameter is sent for phone verification.
        return startVerification(method, phonePrefix, phoneNumber, null, sessionKey);
    }

    public static APIResponse startVerification(VerificationMethod method, String phonePrefix, String phoneNumber, String email, String sessionKey) {
        // Locale.ROOT keeps the lower-casing independent of the device language. Under a Turkish
        // locale, "EMAIL" would otherwise become "emaıl" with a dotless i, which the server would
        // not recognise.
        return call("startVerification", sessionKey, "method", method.name().toLowerCase(Locale.ROOT),
                "phoneprefix", phonePrefix, "phonenumber", phoneNumber, "emailaddress", email);
    }

    public static APIResponse verifyCode(String phoneNumber, String code, String sessionKey) {
        return call("verifyCode", sessionKey, "phonenumber", phoneNumber, "code", code);
    }

    public static APIResponse verifyCodeEmail(String email, String code, String sessionKey) {
        return call("verifyCodeEmail", sessionKey, "emailaddress", email, "code", code);
    }

    public static APIResponse getPhoneNumberStatus(String phoneNumber, String sessionKey) {
        return call("getPhoneNumberStatus", sessionKey, "phonenumber", phoneNumber);
    }

    public static APIResponse saveParker(String phonePrefix, String phoneNumber, String email, String pin,
                                         boolean acceptedTerms, String sessionKey, String verificationKey) {
        // Pairs must stay aligned: each name is immediately followed by its value, and
        // acceptedTerms is sent as "1" or "0".
        return call("saveParker", sessionKey, "phoneprefix", phonePrefix, "phonenumber", phoneNumber,
                "emailaddress", email, "pin", pin, "acceptedterms", flag(acceptedTerms), "ppverifiedparker", verificationKey);
    }

    public static APIResponse verifyPin(String parkerId, String pin, String sessionKey, String verificationKey, boolean appSwitch) {
        // appSwitch is sent as "appswitch" "1" or "0", alongside the verification key under
        // "ppverifiedparker".
        return call("verifyPin", sessionKey, "parkerid", parkerId, "pin", pin, "appswitch", flag(appSwitch),
                "ppverifiedparker", verificationKey);
    }

    public static APIResponse updateParkerPin(String parkerId, String pin, String sessionKey, String verificationKey) {
        return call("updateParkerPin", sessionKey, "parkerid", parkerId, "pin", pin, "ppverifiedparker", verificationKey);
    }

    public static APIResponse checkForPinResetBypass(String parkerId, String sessionKey) {
        return call("checkForPinResetBypass", sessionKey, "parkerid", parkerId);
    }

    public static APIResponse acceptedPinResetBypass(String parkerId, String bypassId, String sessionKey) {
        return call("acceptedPinResetBypass", sessionKey, "parkerid", parkerId, "bypassid", bypassId);
    }

    public static APIResponse beginResetPinProcess(String parkerId, String sessionKey, String verificationKey) {
        return call("beginResetPinProcess", sessionKey, "parkerid", parkerId, "ppverifiedparker", verificationKey);
    }

    public static APIResponse registerforpush(String parkerId, String pushToken, String sessionKey, String verificationKey) {
        return call("registerforpush", sessionKey, "parkerid", parkerId, "pushtoken", pushToken, "ppverifiedparker", verificationKey);
    }

    // Profile and account

    public static APIResponse getParkerStatus(String parkerId, String sessionKey, String verificationKey) {
        return call("getParkerStatus", sessionKey, "parkerid", parkerId, "ppverifiedparker", verificationKey);
    }

    public static APIResponse getParkerStatus(HashMap<String, String> params, String sessionKey, String verificationKey) {
        // Copies the caller's map so the added key does not leak back into it. The verificationKey
        // argument overwrites any "ppverifiedparker" entry the caller put in params.
        HashMap<String, String> all = new HashMap<>(params);
        all.put("ppverifiedparker", verificationKey);
        return callApiFunction("getParkerStatus", all, sessionKey);
    }

    public static APIResponse getAccountInfo(String parkerId, String sessionKey) {
        return call("getAccountInfo", sessionKey, "parkerid", parkerId);
    }

    /**
     * The session key travels inside the map under "sessionKey"; it is sent as the session.
     */
    public static APIResponse updateAccountInfo(HashMap<String, String> params) {
        // Works on a copy, so the caller's map still holds "sessionKey" afterwards.
        HashMap<String, String> all = new HashMap<>(params);
        // Removing the entry keeps the session key out of the posted parameters. If the map had no
        // "sessionKey", the call goes out with a null session key.
        String sessionKey = all.remove("sessionKey");
        return callApiFunction("updateAccountInfo", all, sessionKey);
    }

    public static APIResponse updateOtherSettings(String parkerId, boolean sendReminder, boolean smsReminder,
                                                  boolean emailReceipt, String sessionKey) {
        // The emailReceipt argument is sent under the name "enablereceipt"; every setting is sent
        // as "1" or "0".
        return call("updateOtherSettings", sessionKey, "parkerid", parkerId, "sendreminder", flag(sendReminder),
                "smsreminder", flag(smsReminder), "enablereceipt", flag(emailReceipt));
    }

    public static APIResponse getStates(String countryIso, String sessionKey) {
        return call("getStates", sessionKey, "countryiso", countryIso);
    }

    // Payment cards

    public static APIResponse getPciTokens(String count, String sessionKey) {
        // count is passed through as text; the caller supplies it already formatted.
        return call("getPciTokens", sessionKey, "count", count);
    }

    public static APIResponse savePaymentCardToCardStore(String cardNumber, String token, String sessionKey) {
        return call("savePaymentCardToCardStore", sessionKey, "cardnumber", cardNumber, "token", token);
    }

    public static APIResponse savePaymentCard(String parkerId, String cardHash, String expMonth, String expYear,
                                              String cardType, String lastFour, String zip, String cvv,
                                              String nameOnCard, String address1, String address2, String city,
                                              String state, boolean resetPinInProgress, boolean tokenizeOnly,
                                              String friendlyName, String sessionKey, String verificationKey,
                                              boolean verifyCard) {
        // Three of the booleans become "resetpin", "tokenizeonly" and "verifycard" as "1" or "0".
        // Any null string argument, such as an empty address2, is dropped by callApiFunction
        // rather than sent.
        return call("savePaymentCard", sessionKey, "parkerid", parkerId, "cardhash", cardHash,
                "expmonth", expMonth, "expyear", expYear, "cardtype", cardType, "lastfour", lastFour,
                "zip", zip, "cvv", cvv, "nameoncard", nameOnCard, "address1", address1, "address2", address2,
                "city", city, "state", state, "resetpin", flag(resetPinInProgress), "tokenizeonly", flag(tokenizeOnly),
                "friendlyname", friendlyName, "ppverifiedparker", verificationKey, "verifycard", flag(verifyCard));
    }

    // Fares

    public static APIResponse getFares(String operatorId, String sessionKey) {
        return call("getFares", sessionKey, "operatorid", operatorId);
    }

    public static APIResponse getRiderClassRouteInfo(String fareId, String sessionKey) {
        return call("getRiderClassRouteInfo", sessionKey, "fareid", fareId);
    }

    // History and receipts

    public static APIResponse getHistory(int from, int historyType, int until, String parkerId, String sessionKey,
                                         boolean includeTransit) {
        // from, historyType and until are sent as decimal text; for example from = 0 and until =
        // 20 become "0" and "20".
        return call("getHistory", sessionKey, "from", String.valueOf(from), "historytype", String.valueOf(historyType),
                "until", String.valueOf(until), "parkerid", parkerId, "includetransit", flag(includeTransit));
    }

    public static APIResponse sendParkingReceipt(String entryId, String sessionKey) {
        return call("sendParkingReceipt", sessionKey, "entryid", entryId);
    }

    // Zone cash

    public static APIResponse getZoneCashOffers(int operatorId, String sessionKey) {
        // The operator id is an int here but a String in getFares and getEligibilities; each is
        // sent as the same kind of text.
        return call("getZoneCashOffers", sessionKey, "operatorid", String.valueOf(operatorId));
    }

    public static APIResponse acceptZoneCashOffer(String parkerId, String offerId, String sessionKey, String cardId) {
        return call("acceptZoneCashOffer", sessionKey, "parkerid", parkerId, "offerid", offerId, "cardid", cardId);
    }

    public static APIResponse getZoneCashHistory(String zonecashId, String sessionKey) {
        return call("getZoneCashHistory", sessionKey, "zonecashid", zonecashId);
    }

    public static APIResponse updateZoneCashSettings(String zonecashId, String autoRecharge, String amountInCents, String sessionKey) {
        // Unlike rechargeZoneCash, this takes autoRecharge and the amount already as strings, so
        // the caller is responsible for their formatting.
        return call("updateZoneCashSettings", sessionKey, "zonecashid", zonecashId, "autorecharge", autoRecharge,
                "amountincents", amountInCents);
    }

    public static APIResponse changeZoneCashFundingSource(String zonecashId, String cardId, String billingTypeId, String sessionKey) {
        return call("changeZoneCashFundingSource", sessionKey, "zonecashid", zonecashId, "cardid", cardId,
                "billingtypeid", billingTypeId);
    }

    public static APIResponse rechargeZoneCash(String parkerId, String offerId, int autoRecharge, int amountInCents,
                                               String zonecashId, String sessionKey) {
        // The ints are converted with String.valueOf, so an amount of 500 cents is sent as "500"
        // and autoRecharge 1 as "1".
        return call("rechargeZoneCash", sessionKey, "parkerid", parkerId, "offerid", offerId,
                "autorecharge", String.valueOf(autoRecharge), "amountincents", String.valueOf(amountInCents),
                "zonecashid", zonecashId);
    }

    // Eligibility

    public static APIResponse getEligibilities(String parkerId, String operatorId, String sessionKey, boolean available) {
        // available is sent as "1" or "0".
        return call("getEligibilities", sessionKey, "parkerid", parkerId, "operatorid", operatorId, "available", flag(available));
    }

    public static APIResponse getAssociates(String parkerId, String identifier, String verificationId, String sessionKey) {
        return call("getAssociates", sessionKey, "parkerid", parkerId, "identifier", identifier, "verificationid", verificationId);
    }

    public static APIResponse setDefaultDeal(String parkerId, String operatorId, String identifier, String sessionKey) {
        return call("setDefaultDeal", sessionKey, "parkerid", parkerId, "operatorid", operatorId, "identifier", identifier);
    }
}

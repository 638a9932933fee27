/*
 * Caches the parker's profile, payment and session data from a parker status call in a secure
 * preference store, and schedules an alarm for when the soonest active session runs out. Most
 * profile, payment and session getters first call refresh with a validity flag; when that flag is
 * false or unset, refresh fetches the status and update wipes the store, then load writes every
 * field and sets all three flags true. Later reads then come from the store until a flag is
 * invalidated. The in-memory lastLoaded and the stored CACHED_TIME give the cache's age, which is
 * subtracted from each session's remaining time. When the alarm fires, InvalidateParker recomputes
 * the alarm from the stored sessions and notifies the current page.
 */
package com.branevia.mobile.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.activities.IFActivity;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.Response;
import com.branevia.mobile.models.ParkerStatus;
import com.branevia.mobile.models.TransitSession;

import java.util.HashMap;

import org.json.JSONObject;

public class Parker {

    /**
     * Name of the single preference store that every key below is read from and written to.
     */
    private static final String SETTINGS_NAME = "BraneViaParker";

    /**
     * Time in milliseconds of the last load in this process; 0 means unknown, and
     * getCachedDuration then falls back to CACHED_TIME.
     */
    private static long lastLoaded = 0l;

    /**
     * NoRefreshKey names a validity flag; when that flag reads true, no call is made, and a null
     * key always fetches. Any stale flag causes a reload of all three groups, not just the one
     * asked for.
     */
    public static void refresh(String NoRefreshKey) {
        if (NoRefreshKey == null || !getBoolean(NoRefreshKey)) {
            Context context = TransitApplication.getCustomAppContext();
            HashMap<String, String> params = new HashMap<>();

            params.put("parkerid", ApplicationSettings.getParkerId(context));
            params.put("operatorid", Integer.toString(ApplicationSettings.getOperatorId(context)));

            APIResponse apiResponse = API.getParkerStatus(params, ApplicationSettings.getSessionKey(context), ApplicationSettings.getVerificationKey(context));
            if (apiResponse.status == Response.RequestStatus.SUCCESS && apiResponse.response != null) {
                int status = apiResponse.response.optInt("status");
                // Both 200 and 302 in the body's "status" field count as success; any other code
                // leaves the cache and its flags as they were, so the next getter tries again.
                if (status == 200 || status == 302) {
                    JSONObject jsonObject = apiResponse.response.optJSONObject("data");
                    update(jsonObject);
                }
            } else {
                // A failed call is only logged, and the caller goes on to read whatever is already
                // stored.
                PLog.e("Parker", "Call to parker status failed!");
            }
        }
    }

    /**
     * The whole store is wiped before loading, so keys that the new status does not write, such as
     * "transit" when there are no sessions, do not survive from older data.
     */
    public static void update(JSONObject parkerObject) {
        if(parkerObject != null) {
            Parker.clear();
            Parker.load(IFToolBox.newGson().fromJson(parkerObject.toString(), ParkerStatus.class));
        }
    }

    /**
     * The data is written first and the validity flags after it. The timestamp is set before the
     * alarm is recomputed because refreshSessionExpAlarm subtracts getCachedDuration, which here
     * is close to zero.
     */
    private static void load(ParkerStatus parkerStatus) {
        Parker.setMinVersion(parkerStatus.getMinVersion());
        Parker.setHasEmailAddress(parkerStatus.hasEmailAddress());
        Parker.setSendReminder(parkerStatus.shallSendReminder());
        Parker.setEnableReceipt(parkerStatus.shallEmailReceipt());
        Parker.setHasProfileInfo(parkerStatus.hasProfileInfo());
        Parker.setFirstName(parkerStatus.getFirstName());
        Parker.setLastName(parkerStatus.getLastName());
        Parker.setEmailAddress(parkerStatus.getEmailAddress());
        Parker.setPaypalApproved(parkerStatus.isPaypalApproved());

        Gson gson = IFToolBox.newGson();
        Parker.storeTransitSessions(gson, parkerStatus.getTransitSessions());

        Parker.storePaymentsMethod(gson, parkerStatus.getPaymentMethods());

        // Setting the flags here stops later getters from fetching again until something
        // invalidates them.
        Parker.putKey(PARKER_PROFILE_INFO_VALID, true);
        Parker.putKey(PARKER_PAYMENT_INFO_VALID, true);
        Parker.putKey(PARKER_SESSION_INFO_VALID, true);

        Parker.lastLoaded = System.currentTimeMillis();
        Parker.putKey(CACHED_TIME, IFToolBox.getLastLoadMeta());
        Parker.refreshSessionExpAlarm(parkerStatus.getTransitSessions());
    }

    /**
     * A null or empty array writes nothing; after the clear in update the key is then absent, and
     * getSessions returns null.
     */
    public static void storeTransitSessions(Gson gson, TransitSession[] transitSessions) {
        if(transitSessions != null && transitSessions.length != 0)
            Parker.putKey("transit", gson.toJson(transitSessions, TransitSession[].class));
    }

    /**
     * A null value writes neither cards nor zone cash accounts, and it does not set the payment
     * flag.
     */
    public static void storePaymentsMethod(Gson gson, ParkerStatus.PaymentMethods paymentMethods) {
        if(paymentMethods != null) {
            Parker.storePaymentCards(gson, paymentMethods.getCards());
            Parker.storeZoneCashAccounts(gson, paymentMethods.getZonecash());
            // Setting the flag here means a call from outside load also marks the payment data as
            // current.
            Parker.putKey(PARKER_PAYMENT_INFO_VALID, true);
        }
    }

    /**
     * Unlike the sessions, an empty card list explicitly writes null and sets the has-card flag to
     * false, so the previous cards are replaced.
     */
    public static void storePaymentCards(Gson gson, PaymentCard[] paymentCards) {
        if(paymentCards != null && paymentCards.length != 0) {
            Parker.setParkerHasPaymentCard(true);
            Parker.putKey("card", gson.toJson(paymentCards, PaymentCard[].class));
        }else{
            Parker.setParkerHasPaymentCard(false);
            Parker.putKey("card", null);
        }
    }

    public static void storeZoneCashAccounts(Gson gson, ZoneCashAccount[] cashAccounts) {
        if(cashAccounts != null && cashAccounts.length != 0)
            Parker.putKey("zonecash", gson.toJson(cashAccounts, ZoneCashAccount[].class));
        else
            Parker.putKey("zonecash", null);
    }

    /**
     * A new instance is opened on every read and write; all of them use the same store name.
     */
    private static SecurePreferences getSecurePreferences() {
        Context context = TransitApplication.getCustomAppContext();
        SecurePreferences parkerPref = new SecurePreferences(context, SETTINGS_NAME, "SECURE_PREFERENCES_KEY_PLACEHOLDER", true);
        return parkerPref;
    }

    /**
     * Values are stored as strings, so booleans become "true" or "false", which getBoolean parses
     * back; null is passed through as null.
     */
    private static void putKey(String key, Object object) {
        SecurePreferences parkerPref = Parker.getSecurePreferences();
        parkerPref.put(key, object == null ? null : String.valueOf(object));
    }

    private static boolean getBoolean(String key) {
        SecurePreferences parkerPref = Parker.getSecurePreferences();
        // A missing key defaults to "false", so an unset validity flag counts as stale and forces
        // a refresh.
        return Boolean.parseBoolean(parkerPref.getString(key, "false"));
    }

    private static String getString(String key) {
        SecurePreferences parkerPref = Parker.getSecurePreferences();
        return parkerPref.getString(key, null);
    }

    private static final String PARKER_PROFILE_INFO_VALID = "PARKER_PROFILE_INFO_VALID";
    private static final String PARKER_PAYMENT_INFO_VALID = "PARKER_PAYMENT_INFO_VALID";
    private static final String PARKER_SESSION_INFO_VALID = "PARKER_SESSION_INFO_VALID";
    private static final String PARKER_HAS_PAYMENT_CARD = "PARKER_HAS_PAYMENT_CARD";

    public static boolean isProfileInfoValid() {
        return Parker.getBoolean(PARKER_PROFILE_INFO_VALID);
    }

    public static void invalidateProfileInfo() {
        Parker.putKey(PARKER_PROFILE_INFO_VALID, false);
    }

    public static boolean isPaymentInfoValid() {
        return Parker.getBoolean(PARKER_PAYMENT_INFO_VALID);
    }

    public static void invalidatePaymentInfo() {
        Parker.putKey(PARKER_PAYMENT_INFO_VALID, false);
    }

    public static boolean isSessionInfoValid() {
        return Parker.getBoolean(PARKER_SESSION_INFO_VALID);
    }

    public static void invalidateSessionInfo() {
        Parker.putKey(PARKER_SESSION_INFO_VALID, false);
    }

    /**
     * Only marks all three groups as stale; the stored data stays until the next getter triggers a
     * reload.
     */
    public static void invalidate() {
        Parker.invalidateProfileInfo();
        Parker.invalidatePaymentInfo();
        Parker.invalidateSessionInfo();
    }

    /**
     * Removes every key, including the validity flags and the session counts.
     */
    public static void clear() {
        Parker.getSecurePreferences().clear();
    }

    /**
     * Reads the stored value without a refresh, so it returns null until a load has happened.
     */
    public static String getMinVersion() {
        return Parker.getString("minversion");
    }

    public static void setMinVersion(String value) {
        Parker.putKey("minversion", value);
    }

    public static boolean hasEmailAddress() {
        Parker.refresh(PARKER_PROFILE_INFO_VALID);
        return Parker.getBoolean("hasemailaddress");
    }

    public static void setHasEmailAddress(boolean value) {
        Parker.putKey("hasemailaddress", value);
    }

    public static boolean shallSendReminder() {
        Parker.refresh(PARKER_PROFILE_INFO_VALID);
        return Parker.getBoolean("sendreminder");
    }

    public static void setSendReminder(boolean value) {
        Parker.putKey("sendreminder", value);
    }

    public static boolean shallEmailReceipt() {
        Parker.refresh(PARKER_PROFILE_INFO_VALID);
        return Parker.getBoolean("enablereceipt");
    }

    public static void setEnableReceipt(boolean value) {
        Parker.putKey("enablereceipt", value);
    }

    public static boolean hasProfileInfo() {
        Parker.refresh(PARKER_PROFILE_INFO_VALID);
        return Parker.getBoolean("hasprofileinfo");
    }

    public static void setHasProfileInfo(boolean value) {
        Parker.putKey("hasprofileinfo", value);
    }

    public static String getFirstName() {
        Parker.refresh(PARKER_PROFILE_INFO_VALID);
        return Parker.getString("firstname");
    }

    public static void setFirstName(String value) {
        Parker.putKey("firstname", value);
    }

    public static String getLastName() {
        Parker.refresh(PARKER_PROFILE_INFO_VALID);
        return Parker.getString("lastname");
    }

    public static void setLastName(String value) {
        Parker.putKey("lastname", value);
    }

    public static String getEmailAddress() {
        Parker.refresh(PARKER_PROFILE_INFO_VALID);
        return Parker.getString("emailaddress");
    }

    public static void setEmailAddress(String value) {
        Parker.putKey("emailaddress", value);
    }

    /**
     * No refresh here; this returns the value written by the last storePaymentCards call, or false
     * if none has been written.
     */
    public static boolean parkerHasPaymentCard() {
        return Parker.getBoolean(PARKER_HAS_PAYMENT_CARD);
    }

    public static void setParkerHasPaymentCard(boolean value) {
        Parker.putKey(PARKER_HAS_PAYMENT_CARD, value);
    }

    /**
     * This is the only flag getter that is guarded by the payment flag instead of the profile
     * flag.
     */
    public static boolean isPaypalApproved() {
        Parker.refresh(PARKER_PAYMENT_INFO_VALID);
        return Parker.getBoolean("paypalapproved");
    }

    public static void setPaypalApproved(boolean value) {
        Parker.putKey("paypalapproved", value);
    }

    private static final String PARKER_SESSION_ACTIVE_COUNT = "PARKER_SESSION_ACTIVE_COUNT";
    private static final String PARKER_SESSION_INACTIVE_COUNT = "PARKER_SESSION_INACTIVE_COUNT";

    /**
     * Counts are kept as decimal strings and read back with Integer.parseInt, with "0" as the
     * default when none is stored.
     */
    public static void setActiveSessionCount(int value) {
        Parker.putKey(PARKER_SESSION_ACTIVE_COUNT, String.valueOf(value));
    }

    public static int getActiveSessionCount() {
        return Integer.parseInt(Parker.getSecurePreferences().getString(PARKER_SESSION_ACTIVE_COUNT, "0"));
    }

    public static void setInactiveSessionCount(int value) {
        Parker.putKey(PARKER_SESSION_INACTIVE_COUNT, String.valueOf(value));
    }

    public static int getInactiveSessionCount() {
        return Integer.parseInt(Parker.getSecurePreferences().getString(PARKER_SESSION_INACTIVE_COUNT, "0"));
    }

    private static final String CACHED_TIME = "CACHED_TIME";

    /**
     * Returns the milliseconds since the last load. For example, if lastLoaded is 5000 and the
     * clock reads 65000, it returns 60000.
     */
    public static long getCachedDuration() {
        long cachedMillis = 0;
        try {
            if (lastLoaded == 0) {
                // the stored load meta starts with the load time, followed by '|'-separated fields
                String lastFetchString = Parker.getString(CACHED_TIME);
                if (lastFetchString != null && !lastFetchString.isEmpty()) {
                    String[] parts = lastFetchString.split("\\|");
                    // Only the first '|' field is parsed. If parsing throws, lastLoaded stays 0,
                    // so the next call reads the stored value again.
                    lastLoaded = Long.parseLong(parts[0]);
                } else {
                    lastLoaded = 0;
                }
            }
            // When nothing is stored, or any step throws, the result is 0, which means sessions
            // are treated as freshly loaded.
            if (lastLoaded != 0) {
                cachedMillis = System.currentTimeMillis() - lastLoaded;
            }
        } catch (Exception ex) {
            PLog.e("Parker", "Error while loading cached duration : " + ex.getMessage());
            return 0;
        }
        return cachedMillis;
    }

    /**
     * Refreshes when the session flag is stale; returns null when no "transit" key is stored.
     */
    public static TransitSession[] getSessions() {
        Parker.refresh(PARKER_SESSION_INFO_VALID);
        Gson gson = IFToolBox.newGson();
        String jsonString = Parker.getString("transit");
        return jsonString == null ? null : gson.fromJson(jsonString, TransitSession[].class);
    }

    public static PaymentCard[] getPaymentCards() {
        Parker.refresh(PARKER_PAYMENT_INFO_VALID);
        Gson gson = IFToolBox.newGson();
        String jsonString = Parker.getString("card");
        return jsonString == null ? null : gson.fromJson(jsonString, PaymentCard[].class);
    }

    public static ZoneCashAccount[] getZoneCashAccounts() {
        Parker.refresh(PARKER_PAYMENT_INFO_VALID);
        Gson gson = IFToolBox.newGson();
        String jsonString = Parker.getString("zonecash");
        return jsonString == null ? null : gson.fromJson(jsonString, ZoneCashAccount[].class);
    }

    public static PaymentCard getCardByID(String id, boolean refresh) {
        // With refresh false, the stored JSON is parsed directly without a network call; Gson
        // returns null for a null string, which the check below handles.
        PaymentCard[] paymentCard = (refresh ? Parker.getPaymentCards() : (IFToolBox.newGson().fromJson(Parker.getString("card"), PaymentCard[].class)));
        if (paymentCard != null && paymentCard.length > 0) {
            for (PaymentCard _paymentCard : paymentCard) {
                // Returns the first card whose id equals the given id, or null if none matches.
                if (_paymentCard.getId().equals(id))
                    return _paymentCard;
            }
        }
        return null;
    }

    public static ZoneCashAccount getZoneCashAccountByID(String id, boolean refresh) {
        // The same lookup as getCardByID, but for zone cash accounts matched on their zone cash
        // id.
        ZoneCashAccount[] paymentCard = (refresh ? Parker.getZoneCashAccounts() : (IFToolBox.newGson().fromJson(Parker.getString("zonecash"), ZoneCashAccount[].class)));
        if (paymentCard != null && paymentCard.length > 0) {
            for (ZoneCashAccount _paymentCard : paymentCard) {
                if (_paymentCard.getZonecashId().equals(id))
                    return _paymentCard;
            }
        }
        return null;
    }


    public interface InvalidateReceiver{
        void onInvalidate();
    }

    /**
     * Receives the broadcast scheduled by setAlarmToInvoke when the soonest active session is due
     * to expire.
     */
    public static class InvalidateParker extends BroadcastReceiver {

        public static final String INVALIDATE_PARKER = "Parker.INVALIDATE_PARKER";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(INVALIDATE_PARKER)) {
                // Passing true reads the stored sessions without a network refresh before
                // rescheduling the next alarm.
                Parker.refreshSessionExpAlarm(true);
                if(IFActivity.getCurrentPage() != null) IFActivity.getCurrentPage().onInvalidate();
            }
        }
    }

    /**
     * duration is in milliseconds from now on the elapsed-realtime clock, and the alarm wakes the
     * device. The same intent and request code 0 are always used, so any pending alarm is
     * cancelled first and then replaced; at most one is pending at a time.
     */
    private static void setAlarmToInvoke(long duration) {
        Context context = TransitApplication.getCustomAppContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent mIntent = new Intent(context, InvalidateParker.class);
        mIntent.setAction(InvalidateParker.INVALIDATE_PARKER);
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 0, mIntent, PendingIntent.FLAG_NO_CREATE);
        if (refreshPendingIntent != null) {
            alarmManager.cancel(refreshPendingIntent);
        }

        refreshPendingIntent = PendingIntent.getBroadcast(context, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + duration, refreshPendingIntent);
    }

    /**
     * fetchOlder true parses the stored "transit" JSON directly; false goes through getSessions,
     * which may refresh over the network first.
     */
    public static void refreshSessionExpAlarm(boolean fetchOlder) {
        if (fetchOlder) {
            Gson gson = IFToolBox.newGson();
            String jsonString = Parker.getString("transit");
            refreshSessionExpAlarm(jsonString == null ? null : gson.fromJson(jsonString, TransitSession[].class));
        } else
            refreshSessionExpAlarm(Parker.getSessions());
    }

    /**
     * Counts sessions by status and schedules the alarm for the active session with the least time
     * left after subtracting the cache's age. Example: active sessions with 600 and 120 seconds
     * left and a cache age of 30000 ms give 570000 and 90000, so the alarm is set 90000 ms ahead.
     */
    public static void refreshSessionExpAlarm(TransitSession[] transitSessions) {
        if (transitSessions == null || transitSessions.length == 0) {
            // With no sessions, both counts become zero and no alarm is scheduled.
            Parker.setActiveSessionCount(0);
            Parker.setInactiveSessionCount(0);
        } else {
            long expAfter = Long.MAX_VALUE;
            long cachedDuration = Parker.getCachedDuration();
            int activeSessionCount = 0;
            int inactiveSessionCount = 0;
            for (TransitSession transitSession : transitSessions) {
                // Statuses other than ACTIVE and INACTIVE are counted in neither total.
                switch (transitSession.getStatus()) {
                    case INACTIVE:
                        inactiveSessionCount++;
                        break;
                    case ACTIVE:
                        activeSessionCount++;
                        long diff = (transitSession.getRemainingDurationInSeconds() * 1000L) - cachedDuration;
                        if (diff < expAfter) expAfter = diff;
                        break;
                }
            }
            // If there is no active session or the soonest one has already run out (diff ≤ 0), no
            // new alarm is set.
            if (expAfter != Long.MAX_VALUE && expAfter > 0)
                setAlarmToInvoke(expAfter);

            Parker.setActiveSessionCount(activeSessionCount);
            Parker.setInactiveSessionCount(inactiveSessionCount);
        }
    }
}

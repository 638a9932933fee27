/*
 * Wraps account authentication against the backend API and keeps the local login state in
 * ApplicationSettings. Most network methods start their own thread, read the parker id and session
 * or verification keys from settings, and call a static API method. They then pass the APIResponse
 * to an AuthCallback on that same worker thread, not the UI thread. PIN checks go through
 * parseAuthenticationResponse, which on status 200 stores the new session key, starts push
 * registration, sets a default landing page and tags crash reports. logout clears the stored
 * credentials and cached state, then relaunches the app in a new task.
 */
package com.branevia.mobile.utils.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.AuthCallback;
import com.branevia.mobile.api.Response;
import com.branevia.mobile.fragments.menu.InfoFirstMenuItems;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Cart;
import com.branevia.mobile.utils.Fares;
import com.branevia.mobile.utils.LandingPage;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.Parker;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthUtils {

    /**
     * Used for every ApplicationSettings read and write; logout also casts it to Activity, so an
     * instance used for logout must be built from an Activity.
     */
    protected Context context;

    public AuthUtils(Context ctx) {
        this.context = ctx;
    }


    /**
     * Only the length is checked, so "123" and "abc" both pass and "12" or "1234" fail; code must
     * not be null.
     */
    public boolean isVerificationCodeValid(String code) {
        return code.length() == 3;
    }


    /**
     * Stores the result of a successful verification. phoneid and parkerid are required: if either
     * is missing, getString throws, the stack trace is printed and nothing after it is stored.
     */
    public static void setCredentialsPostVerification(JSONObject json, Context ctx) {
        try {
            String phoneId = json.getString("phoneid");
            String parkerid = json.getString("parkerid");
            String email = json.optString("emailaddress", null);

            // An empty phoneid keeps whatever phone id was stored before.
            if (phoneId.length() > 0)
                ApplicationSettings.setPhoneId(ctx, phoneId);


            ApplicationSettings.setParkerId(ctx, parkerid);

            // Marked true once both required fields have parsed, whatever the email outcome.
            ApplicationSettings.setHasPin(ctx, true);

            // An email counts only if it is longer than three characters. For example, "a@b"
            // (length 3) is treated as no email, and any stored email is cleared.
            if (email != null && email.length() > 3) {
                ApplicationSettings.setHasEmailAddress(ctx, true);
                ApplicationSettings.setEmail(ctx, email);
            } else {
                ApplicationSettings.setHasEmailAddress(ctx, false);
                ApplicationSettings.setEmail(ctx, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any non-null body goes to onSuccess, even when its status is an error or missing, so callers
     * must read the status themselves. Only a null body reaches onFailure.
     */
    public void getParkerStatus(final AuthCallback<APIResponse> cb) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                HashMap<String, String> postData = new HashMap<>();
                String parkerId = ApplicationSettings.getParkerId(context);
                postData.put("parkerid", parkerId);
                postData.put("operatorid", Integer.toString(ApplicationSettings.getOperatorId(context)));
                APIResponse response = API.getParkerStatus(postData, ApplicationSettings.getSessionKey(context),
                        ApplicationSettings.getVerificationKey(context));

                if (response.response != null) {
                    try {
                        int code = response.response.getInt("status");

                        // Both 200 and 302 refresh Parker. optJSONObject yields null when there is
                        // no data object, and that null is what Parker.update receives.
                        if (code == 200 || code == 302) {
                            JSONObject parkerData = response.response.optJSONObject("data");
                            Parker.update(parkerData);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    cb.onSuccess(response);
                } else {
                    cb.onFailure(response);
                }
            }

        }).start();
    }


    /**
     * Every result, failures included, is reported through onSuccess; a null cb simply discards
     * the response.
     */
    public void loadParkerData(final AuthCallback<APIResponse> cb) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                APIResponse response = API.getAccountInfo(ApplicationSettings.getParkerId(context),
                        ApplicationSettings.getSessionKey(context));

                if (cb != null)
                    cb.onSuccess(response);
            }

        }).start();
    }


    public void authenticate(final AuthCallback<APIResponse> cb, final String pin) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                // The final false is what distinguishes a normal login from authenticateAppSwitch,
                // which sends true.
                APIResponse response = API.verifyPin(ApplicationSettings.getParkerId(context), pin,
                        ApplicationSettings.getSessionKey(context), ApplicationSettings.getVerificationKey(context),
                        false);

                parseAuthenticationResponse(response, cb);
            }

        }).start();
    }

    /**
     * Verifies the PIN for a login started from an app switch.
     */
    public void authenticateAppSwitch(final AuthCallback<APIResponse> cb, final String pin) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                APIResponse response = API.verifyPin(ApplicationSettings.getParkerId(context), pin,
                        ApplicationSettings.getSessionKey(context), ApplicationSettings.getVerificationKey(context),
                        true);

                parseAuthenticationResponse(response, cb);
            }

        }).start();
    }


    /**
     * Maps a PIN check to at most one callback call. Success needs transport status SUCCESS, a
     * JSON body, and a JSON status of 200. A null response is replaced by a FAILURE stub so that
     * it takes the same failure path.
     */
    private void parseAuthenticationResponse(APIResponse response, AuthCallback<APIResponse> callback) {
        if (response == null) {
            response = new APIResponse();
            response.status = Response.RequestStatus.FAILURE;
            response.response = null;
        }

        if (response.status != Response.RequestStatus.SUCCESS) {
            if (callback != null)
                callback.onFailure(response);

            return;
        }

        JSONObject json = response.response;

        if (json != null) {
            try {
                int status = json.getInt("status");
                if (status == 200) {
                    JSONObject data = (JSONObject) json.opt("data");
                    // The session key must be saved before push registration starts, because that
                    // worker thread reads the session key from settings.
                    String ppsessiondata = data.getString("ppsessiondata");
                    ApplicationSettings.setSessionKey(context, ppsessiondata);

                    registerDeviceForPushNotification();

                    // Only fills in a landing page when none has been chosen yet, so a user's
                    // existing choice survives a login.
                    if (!LandingPage.hasDefault())
                        LandingPage.setDefault(LandingPage.DEFAULT_LOGGED_IN);

                    String parkerId = ApplicationSettings.getParkerId(context);
                    // Tags later Crashlytics reports with the parker id that was stored before
                    // this login.
                    FirebaseCrashlytics.getInstance().setUserId(parkerId);

                    if (callback != null) {
                        callback.onSuccess(response);
                    } else
                        PLog.i(AuthUtils.class.getSimpleName(), "Logged In, but no callback to call");
                } else {
                    // Every failure branch (non-200 status, unparsable body, missing body) resets
                    // the inactive session count to 0 before reporting.
                    Parker.setInactiveSessionCount(0);

                    if (callback != null)
                        callback.onFailure(response);
                }
            } catch (JSONException e) {
                Parker.setInactiveSessionCount(0);
                if (callback != null)
                    callback.onFailure(response);
            }
        } else {
            Parker.setInactiveSessionCount(0);
            if (callback != null)
                callback.onFailure(response);
        }
    }


    /**
     * Signs up using the phone prefix, number and email already in settings, together with the new
     * PIN. It logs a sign_up analytics event carrying the login method and whether the transport
     * succeeded, then always calls onSuccess.
     */
    public void saveParker(final AuthCallback<APIResponse> cb, final String pinCode) {
        Log.i(AuthUtils.class.getSimpleName(), "Saving parker");

        new Thread(new Runnable() {

            @Override
            public void run() {
                String phonePrefix = ApplicationSettings.getPhonePrefix(context);
                String phoneNumber = ApplicationSettings.getPhoneNumber(context);
                String email = ApplicationSettings.getEmail(context);

                APIResponse response = API.saveParker(phonePrefix, phoneNumber,
                        email, pinCode, true,
                        ApplicationSettings.getSessionKey(context), ApplicationSettings.getVerificationKey(context));

                Bundle bundle = new Bundle();
                bundle.putString("method", getLoginMethod(context));
                bundle.putBoolean("success", response.status == Response.RequestStatus.SUCCESS);
                FirebaseAnalytics.getInstance(context).logEvent("sign_up", bundle);

                cb.onSuccess(response);
            }

        }).start();
    }

    public void updateParker(final AuthCallback<APIResponse> cb, final String pinCode) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                APIResponse response = API.updateParkerPin(ApplicationSettings.getParkerId(context), pinCode,
                        ApplicationSettings.getSessionKey(context), ApplicationSettings.getVerificationKey(context));
                // Always reports through onSuccess; the callback decides from the response whether
                // the PIN changed.
                cb.onSuccess(response);
            }

        }).start();
    }


    public void checkForPinResetBypass(final AuthCallback<APIResponse> cb) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                APIResponse response = API.checkForPinResetBypass(ApplicationSettings.getParkerId(context),
                        ApplicationSettings.getSessionKey(context));

                parseCheckForPinResetBypassResponse(response, cb);
            }

        }).start();

    }


    /**
     * A JSON status of 200 means onSuccess. Any other status, a body without status, or no body at
     * all means onFailure.
     */
    private void parseCheckForPinResetBypassResponse(APIResponse response, AuthCallback<APIResponse> callback) {
        JSONObject json = response.response;

        if (json != null) {
            try {
                int status = json.getInt("status");
                if (status == 200) {
                    if (callback != null)
                        callback.onSuccess(response);
                } else {
                    if (callback != null)
                        callback.onFailure(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onFailure(response);
            }
        } else {
            callback.onFailure(response);
        }
    }


    public void acceptedPinResetBypass(final AuthCallback<APIResponse> cb, final String id) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                APIResponse response = API.acceptedPinResetBypass(ApplicationSettings.getParkerId(context), id,
                        ApplicationSettings.getSessionKey(context));

                // Only the transport status decides the outcome here; the JSON status in the body
                // is not inspected.
                if (response.status == Response.RequestStatus.SUCCESS) {
                    if (cb != null)
                        cb.onSuccess(response);
                } else {
                    if (cb != null)
                        cb.onFailure(response);
                }
            }

        }).start();
    }


    public abstract static class LoginCallback {
        public abstract void onLogin();
    }


    /**
     * Attempts to get the Push Token and register it via the API
     */
    public void registerDeviceForPushNotification() {
        // The registered flag is set only when the server answers 200, so a failed attempt is
        // retried on the next successful login.
        if (!ApplicationSettings.isPushIdResgisgtered(context)) {

                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        // A cached token is reused. Only when none is stored is one fetched from
                        // InstanceID and saved, so later attempts skip that fetch.
                        String pushToken = ApplicationSettings.getPushId(context);

                        if (pushToken == null) {
                            InstanceID instanceID = InstanceID.getInstance(context);
                            try {
                                pushToken = instanceID.getToken("YOUR_GCM_SENDER_ID", // Sender ID
                                        "GCM", null);

                                if (pushToken != null) {
                                    ApplicationSettings.setPushId(context, pushToken);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // If the token fetch failed, pushToken is still null at this point and is
                        // sent as null.
                        APIResponse response = API.registerforpush(ApplicationSettings.getParkerId(context),
                                pushToken, ApplicationSettings.getSessionKey(context),
                                ApplicationSettings.getVerificationKey(context));

                        if (response.response != null) {
                            int status = response.response.optInt("status");
                            if (status == 200)
                                ApplicationSettings.setPushIdResgisgtered(context, true);
                        }
                    }

                }).start();
        }

    }


    /**
     * Clears the persisted credentials and flags, then the in-memory caches, and only then
     * restarts the app, so the new task starts from a logged-out state.
     */
    public void logout() {
        ApplicationSettings.setLoginAutomatically(context, false);
        ApplicationSettings.setUserPin(context, null);
        ApplicationSettings.setHasPin(context, false);
        ApplicationSettings.setParkerId(context, null);
        ApplicationSettings.setSessionKey(context, null);
        ApplicationSettings.setVerificationKey(context, null);
        ApplicationSettings.setSelectedOperator(context, null);
        ApplicationSettings.setLandingPagePassed(context, false);

        ApplicationSettings.setRatedTheApp(context, false);

        ApplicationSettings.setHasEmailAddress(context, false);

        // Clearing both the push id and the registered flag makes the next login fetch a token and
        // register again.
        ApplicationSettings.setPushId(context, null);
        ApplicationSettings.setPushIdResgisgtered(context, false);

        String gravatarUrl = ApplicationSettings.getGravatarUrl(context);

        if (gravatarUrl != null) {
            // Drops Picasso's cached avatar image for this URL so the next account does not show
            // it.
            Picasso.get().invalidate(gravatarUrl);
            ApplicationSettings.setGravatarUrl(context, null);
        }

        Fares.invalidateCache();
        Cart.invalidate();
        Parker.clear();
        LandingPage.purge();
        TransitApplication.resetLandingPage();
        InfoFirstMenuItems.itemMap.clear();

        // Restart the app in a fresh task
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // CLEAR_TASK combined with NEW_TASK discards the whole back stack, so no screen from the
        // logged-out session remains under the relaunched one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
        ((Activity) context).finish();
    }

    /**
     * Turns the operator's login settings into an analytics label. Phone only gives "Phone", both
     * give "Phone/EMail", and neither gives "Unknown".
     */
    public static String getLoginMethod(Context context) {
        boolean allowPhone = IFToolBox.getOperatorSettings(context).isPhoneLoginEnabled();
        boolean allowEmail = IFToolBox.getOperatorSettings(context).isEmailLoginEnabled();

        if (allowEmail && allowPhone)
            return "Phone/EMail";
        else if (allowPhone)
            return "Phone";
        else if (allowEmail)
            return "EMail";

        return "Unknown";
    }
}

/*
 * Drives the app under Robolectric to check four system-facing behaviours. A push handed straight
 * to PNotificationReceiver becomes a notification and later shows on screen. A token refresh ends
 * with the stub server holding the saved push token. A connectivity broadcast toggles the help
 * screen's offline notice without adding listeners. An invalid sign-in code is spoken through
 * TextToSpeech once the accessibility service is on. Every test begins with landing(), which marks
 * the terms accepted before launching.
 */
package com.branevia.mobile;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;

import com.branevia.mobile.activities.IFHelpActivity;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.services.PAccessibilityService;
import com.branevia.mobile.services.PNotificationIdUpdater;
import com.branevia.mobile.services.PNotificationReceiver;
import com.branevia.mobile.utils.ApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages, the online/offline notice and spoken accessibility announcements. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own AppDriver.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppDriver app = new AppDriver();

    /** Starts the app past the terms, to the landing page. */
    private Activity landing() {
        // Set before launch so the app starts with the terms already accepted.
        ApplicationSettings.setTermsAccepted(context, true);
        return app.launch();
    }

    /** A push message as GCM hands it to the app's receiver service. */
    private static void push(String title, String text) {
        Intent message = new Intent(RuntimeEnvironment.getApplication(), PNotificationReceiver.class)
                .putExtra("from", "operator-210")
                .putExtra("ppnotification_title", title)
                .putExtra("ppnotification", text);
        // Creates the service and calls onStartCommand directly with flags 0 and start id 1; idle
        // follows so the work the receiver queued has run before the caller asserts.
        Robolectric.buildService(PNotificationReceiver.class, message).create().startCommand(0, 1);
        AppDriver.idle();
    }

    @Test
    public void pushMessageShowsItsTitleAndText() {
        landing();
        // the landing page is not one of the IFActivity screens: the message goes to a notification
        push("Service change", "Line 7 runs every 20 minutes today.");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by the receiver's fixed id; if nothing was posted under it the result is null
        // and the next line fails the test.
        Notification n = shadowOf(nm).getNotification(PNotificationReceiver.NOTIFICATION_ID);
        assertEquals("Service change", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Line 7 runs every 20 minutes today.", n.extras.getString(Notification.EXTRA_TEXT));

        // the next screen shows it, and a message that comes while a screen is shown appears at once
        app.open(new Intent(context, IFHelpActivity.class));
        // The first message, posted while the landing page was up, is expected on the next
        // IFActivity screen opened.
        assertTrue(app.screenTexts().contains("Line 7 runs every 20 minutes today."));
        // The OK button is found by its resolved text, so a server string for ok changes what is
        // searched for.
        app.click(app.withText(StringUtil.getString(R.string.ok)));
        push("Stop closed", "Central Station stop is closed until noon.");
        assertTrue(app.screenTexts().contains("Stop closed"));
        assertTrue(app.screenTexts().contains("Central Station stop is closed until noon."));
    }

    @Test
    public void newPushTokenIsRegisteredWithTheServer() {
        landing();
        AppDriver.riley();
        Robolectric.buildService(PNotificationIdUpdater.class).create().get().onTokenRefresh();

        // Polled rather than asserted at once, since the flag is expected to turn true only after
        // the registration call returns.
        AppDriver.await("the registration", () -> ApplicationSettings.isPushIdResgisgtered(context));
        String token = ApplicationSettings.getPushId(context);
        assertNotNull(token);
        // The stub server's registerforpush stores the sent pushtoken on the signed-in account, so
        // it must equal the token the app saved.
        assertEquals(token, app.server.account("1001").pushToken);
    }

    @Test
    public void losingTheNetworkShowsTheOfflineNotice() {
        landing();
        Activity help = app.open(new Intent(context, IFHelpActivity.class));
        View notice = help.findViewById(R.id.info_first_titleBar_notice);
        assertEquals(View.GONE, notice.getVisibility());
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();

        // With no active network the app should show itself offline; the broadcast is what makes
        // its receiver check again.
        shadowOf(cm).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.idle();
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertTrue(app.screenTexts().contains(StringUtil.getString(R.string.no_internet)));

        shadowOf(cm).setActiveNetworkInfo(online);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.idle();
        assertEquals(View.GONE, notice.getVisibility());

        // the app listens once, however many screens it opens
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Receivers for the connectivity action before two more screens open; an equal count
        // afterwards means opening screens registers no extra listener.
        int listeners = shadowOf((Application) context).getReceiversForIntent(change).size();
        app.open(new Intent(context, IFHelpActivity.class));
        app.open(new Intent(context, IFHelpActivity.class));
        assertEquals(listeners, shadowOf((Application) context).getReceiversForIntent(change).size());
    }

    @Test
    public void announcementOfTheAppIsSpoken() throws Exception {
        Activity screen = landing();
        app.turnOnAccessibility(PAccessibilityService.class);
        // Taken after accessibility is turned on, as the instance created then is the one whose
        // speech is checked.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();

        // a rider signing in types a code that is too short: the app announces the error
        app.click(app.withText(StringUtil.getString(R.string.land_account_login)));
        ((EditText) screen.findViewById(R.id.sim_phone_email_field)).setText("7045550101");
        app.click(screen.findViewById(R.id.sim_action_button));
        app.click(screen.findViewById(R.id.spm_text_button));
        ((EditText) screen.findViewById(R.id.svc_code_field)).setText("12");
        app.click(screen.findViewById(R.id.svc_action_button));
        // Queued accessibility events reach the service only here, so the speech check must come
        // after it.
        app.deliverAccessibilityEvents();

        // Expected as the invalid-code title in square brackets: for a title X, the string "[X]".
        assertEquals("[" + StringUtil.getString(R.string.cvw_invalid_code_title) + "]", shadowOf(tts).getLastSpokenText());
    }
}

/*
 * Robolectric tests drive the app through AppDriver against a stub server account for rider 1001,
 * then check screens, alarms and notifications. Each test gets a fresh driver from signedIn, buys
 * a ticket with AppDriver.buyAndUseNow where needed, then launches or opens screens before reading
 * shared state such as Parker's session count. The QR test decodes the shown bitmap with ZXing to
 * read its content back. The clock test steers Robolectric's clocks and sends time-change
 * broadcasts through timeSet, which follows each broadcast with AppDriver.idle.
 */
package com.branevia.mobile;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.branevia.mobile.activities.IFTransitSessionActivity;
import com.branevia.mobile.activities.SplashActivity;
import com.branevia.mobile.services.LockScreenAlert;
import com.branevia.mobile.services.ReminderReceiver;
import com.branevia.mobile.transit.fragments.InfoFirstMapFragment;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.LandingPage;
import com.branevia.mobile.utils.Parker;
import com.google.android.gms.maps.GoogleMap;
import com.branevia.stubserver.Account;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The active ticket and its QR code (also offline), ticket details and route, the expiry alarm,
 * a clock change and the expiry reminder. The rider 1001 has chosen "Active tickets"
 * as the screen the app opens on.
 */
@RunWith(RobolectricTestRunner.class)
public class ActiveTicketTest {

    /**
     * A new driver is built per test in signedIn; the offline check builds a second one for the
     * restart.
     */
    private AppDriver app;

    @Before
    public void signedIn() {
        // The landing page is set before any launch, so launch opens the active tickets screen, as
        // the instanceof checks expect.
        app = new AppDriver();
        AppDriver.riley();
        LandingPage.setDefault(LandingPage.Page.ACTIVE_TICKETS);
    }

    @Test
    public void activeTicketShowsItsQrCodeAlsoOffline() throws Exception {
        // The purchase response's status must be 200 before the screen is launched, so the ticket
        // exists when the screen loads.
        assertEquals(200, AppDriver.buyAndUseNow("101", null, null).getInt("status"));
        Activity screen = app.launch();
        assertTrue(screen instanceof IFTransitSessionActivity);
        assertTrue(app.screenTexts().contains("Adult"));

        app.click(screen.findViewById(R.id.ticket_details_wrap));
        // The casts assume ts_qr holds a BitmapDrawable after the click on the details wrap.
        Bitmap qr = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.ts_qr)).getDrawable()).getBitmap();
        // getPixels fills ARGB ints row by row, the layout RGBLuminanceSource takes, so ZXing can
        // binarize and decode the shown bitmap.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String content = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        Account.Ride ride = app.server.account("1001").rides.get(0);
        // The pattern expects BT, the first ride's usage id, product 101, a ten-digit number, one
        // field without a pipe, and four digit runs split by single lowercase letters, such as
        // 12a3b45c6. Passing content as the message shows the decoded text on failure.
        assertTrue(content, content.matches("BT\\|" + ride.usageId + "\\|101\\|\\d{10}\\|[^|]*\\|\\d+[a-z]\\d+[a-z]\\d+[a-z]\\d+"));

        // No network, next start: the ticket comes from what the app stored.
        Context context = RuntimeEnvironment.getApplication();
        // A null active network makes ConnectivityManager report no connection to the restarted
        // app.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppDriver offline = new AppDriver();
        screen = offline.launch();
        assertTrue(screen instanceof IFTransitSessionActivity);
        // The screen must have been opened with the NO_NETWORK extra set to true; a missing extra
        // reads as false and fails the check.
        assertTrue(screen.getIntent().getBooleanExtra(IFTransitSessionActivity.NO_NETWORK, false));
        List<String> texts = offline.screenTexts();
        assertTrue(texts.toString(), texts.contains("Adult"));
    }

    @Test
    public void ticketOptionsShowItsRouteAndDetails() throws Exception {
        // Start and end are passed as "lat,lng" strings. The purchase id is entry 0 of the data
        // object and is later expected among the detail texts.
        String purchase = AppDriver.buyAndUseNow("101", "35.2271,-80.8431", "35.307,-80.733")
                .getJSONObject("data").getJSONArray("entry").getString(0);
        Activity screen = app.launch();
        app.click(screen.findViewById(R.id.ticket_options));
        // button takes the last view in the tree that shows the text "Route".
        app.click(button(screen, "Route"));
        GoogleMap map = ((InfoFirstMapFragment) screen.getFragmentManager().findFragmentById(R.id.routeMapFragment)).getGoogleMap();
        assertEquals(2, map.getPolylines().size()); // the route and its white outline
        assertEquals(3, map.getMarkers().size()); // start, end and the bus
        assertTrue(AppDriver.texts(screen.findViewById(R.id.route_steps_list)).contains("Bus 1 toward University Campus"));

        // Back leaves the route view, then the options are opened again to reach Details.
        screen.onBackPressed();
        app.click(screen.findViewById(R.id.ticket_options));
        app.click(button(screen, "Details"));
        List<String> texts = app.screenTexts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Ticket details", "Fare", "Local Bus", "Purchase", purchase)));
    }

    @Test
    public void expiryAlarmRefreshesTheTicketCount() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        app.launch();
        AppDriver.buyAndUseNow("101", null, null);
        Account.Ride ride = app.server.account("1001").rides.get(0);
        // With durationSecs at 3600, for example, start becomes now minus 3,585,000 ms, so the
        // ride ends 15 s from now.
        ride.start = System.currentTimeMillis() - ride.durationSecs * 1000 + 15000; // 15 s left
        // the screen the cart opens after the purchase
        app.open(new Intent(context, IFTransitSessionActivity.class).putExtra("id", "101"));
        // The count is 1 before the alarm fires, so the drop to 0 below comes from handling the
        // alarm.
        assertEquals(1, Parker.getActiveSessionCount());
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm must carry an intent with Parker's INVALIDATE_PARKER action.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(Parker.InvalidateParker.INVALIDATE_PARKER, shadowOf(alarm.operation).getSavedIntent().getAction());

        // Sleeps in real time until 3 s past the ride's end, about 18 s here, so the alarm fires
        // only after the ticket has ended.
        Thread.sleep(ride.start + ride.durationSecs * 1000 - System.currentTimeMillis() + 3000);
        // fireAlarm delivers the saved intent, and idle lets the app handle it before the count is
        // read.
        shadowOf(alarms).fireAlarm(alarm);
        AppDriver.idle();
        assertEquals(0, Parker.getActiveSessionCount());
    }

    @Test
    public void clockJumpInvalidatesTheCachedTickets() {
        Context context = RuntimeEnvironment.getApplication();
        AppDriver.buyAndUseNow("101", null, null);
        app.launch();
        // From here the time since boot moves only as the test moves it (no animation frames).
        ShadowChoreographer.setPaused(true);
        // The app learns how the wall clock stands to the time since boot; knowing no earlier
        // value, it drops the stored tickets, and the screen fetches them again.
        timeSet(context);
        // Both clock readings are taken right after the first timeSet and serve as the base for
        // the next clock move.
        long wall = System.currentTimeMillis(), sinceBoot = SystemClock.elapsedRealtime();
        app.open(new Intent(context, IFTransitSessionActivity.class));
        // Both clocks ran on alike: the stored tickets stay.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + (System.currentTimeMillis() - wall) - (SystemClock.elapsedRealtime() - sinceBoot));
        timeSet(context);
        assertEquals(1, Parker.getActiveSessionCount());
        assertTrue(Parker.isSessionInfoValid());

        // The rider sets the clock back a minute.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 60000);
        timeSet(context);
        // After the jump, the app must have dropped the stored tickets and marked the session info
        // invalid.
        assertEquals(0, Parker.getActiveSessionCount());
        assertFalse(Parker.isSessionInfoValid());
    }

    @Test
    public void reminderPostsTheNotificationAndOpensTheLockScreenAlert() {
        Context context = RuntimeEnvironment.getApplication();
        app.launch();
        // Sound is enabled before the broadcast, and the test later expects the notification's
        // sound to be R.raw.reminder.
        ApplicationSettings.enableReminderSound(context, true);
        // An explicit intent, so only ReminderReceiver receives this broadcast.
        context.sendBroadcast(new Intent(context, ReminderReceiver.class));
        Activity alert = app.settle();

        // The notification is looked up by id 1.
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Ticket reminder", shadowOf(notification).getContentTitle().toString());
        assertEquals(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.reminder), notification.sound);
        // The notification's content intent must target SplashActivity.
        assertEquals(SplashActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(alert instanceof LockScreenAlert);
        assertTrue(app.screenTexts().contains("Your ticket is about to expire."));
    }

    private static void timeSet(Context context) {
        // Sends the system time-change broadcast, then waits through AppDriver.idle for the app to
        // handle it.
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        AppDriver.idle();
    }

    /**
     * Collects every view whose text matches and returns the last one; with no match, found.get
     * throws IndexOutOfBoundsException.
     */
    private static View button(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(found.size() - 1);
    }
}

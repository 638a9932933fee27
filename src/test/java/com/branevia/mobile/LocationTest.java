/*
 * One Robolectric test feeds a simulated GPS fix to the location manager's shadow. It checks that
 * the fix is stored in ApplicationSettings as strings and sent as lat, lng and acc with the
 * planner's address lookup. Order matters: the terms are accepted before the launch, the fix is
 * simulated while the landing screen is still showing, and only then does skipping move on to the
 * planner.
 */
package com.branevia.mobile;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.branevia.mobile.utils.ApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** GPSService keeps the device's location fix, and the requests carry it. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    @Test
    public void theDeviceFixIsKeptAndSentWithTheNextRequest() {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationSettings.setTermsAccepted(context, true);
        AppDriver app = new AppDriver();
        Activity landing = app.launch();
        // Before any fix arrives, no latitude is stored at all: the value is null, not a default.
        assertNull(ApplicationSettings.getUserLatitude(context));

        // the device gets a fix near the Museum District
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.2502);
        fix.setLongitude(-80.8103);
        // The float 8f is stored and sent as "8.0", its Float string form.
        fix.setAccuracy(8f);
        // The fix is stamped with the current time.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        app.click(landing.findViewById(R.id.skipButton));
        // Lets 1000 ms of app time pass so the fix is saved and the address request is made before
        // anything is checked.
        Activity planner = app.pass(1000);

        assertEquals("35.2502", ApplicationSettings.getUserLatitude(context));
        assertEquals("-80.8103", ApplicationSettings.getUserLongitude(context));
        assertEquals("8.0", ApplicationSettings.getLocationAccuracy(context));
        // the planner's map starts at the fix, and the request naming that point carries it too
        Map<String, String> next = app.server.lastCall("getAddressesFromLocations");
        assertEquals("35.2502", next.get("lat"));
        assertEquals("-80.8103", next.get("lng"));
        assertEquals("8.0", next.get("acc"));
        EditText from = planner.findViewById(R.id.fromField);
        // The from field shows the address the stub returned for the fixed point.
        assertEquals("Museum District, 420 Art Walk, Branford, NC", from.getText().toString());
        app.closeAll();
    }
}

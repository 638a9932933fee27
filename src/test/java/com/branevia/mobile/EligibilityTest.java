/*
 * Drives the eligibility screen under Robolectric through AppDriver and checks two things: the
 * lists the app shows, and the Account state held by the stub server. The first test enrols
 * through the programme dialogue, first with a refused identifier and then with an accepted one.
 * The second test seeds two enrolments and switches the default by tapping one. Both tests find
 * rows through tap, which matches the PTEligibility stored as each row's tag and lets the app
 * settle after the click.
 */
package com.branevia.mobile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.PTEligibility;
import com.branevia.mobile.utils.Fares;
import com.branevia.mobile.views.SpinnerButton;
import com.branevia.stubserver.Account;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Enrol in a reduced-fare programme and choose the active eligibility. */
@RunWith(RobolectricTestRunner.class)
public class EligibilityTest {

    @Test
    public void aValidIdentifierEnrolsTheRiderAndARefusedOneShowsTheFailure() {
        AppDriver app = new AppDriver();
        AppDriver.riley();
        app.launch();
        Activity screen = app.menu("Eligibility");
        tap(app, screen.findViewById(R.id.availableEligibilityList), "Student");
        ViewGroup dialogue = screen.findViewById(R.id.boxContainer);
        EditText code = AppDriver.find(dialogue, EditText.class);
        View submit = AppDriver.find(dialogue, SpinnerButton.class);

        code.setText("1234");
        app.click(submit);
        // A refusal shows up as the error on the code field, and the server list stays empty, so a
        // refused identifier leaves no entry behind.
        assertEquals(StringUtil.getString(R.string.eligibility_enrollment_failure_title), String.valueOf(code.getError()));
        assertTrue(app.server.account("1001").eligibilities.isEmpty());

        // The same field and button are used again, so this step relies on the dialogue staying
        // open after the refusal.
        code.setText("20241234");
        app.click(submit);
        // the only enrolment becomes the active one at once
        ListView active = screen.findViewById(R.id.activeEligibilityList);
        assertEquals(View.VISIBLE, active.getVisibility());
        assertEquals("Student", ((PTEligibility) active.getItemAtPosition(0)).getVerificationTypeName());
        assertTrue(AppDriver.texts(active).contains("Student"));
        JsonObject enrolment = app.server.account("1001").eligibilities.get(0);
        assertEquals("20241234", enrolment.get("identifier").getAsString());
        // getAssociates stores a new entry with default "0", so this "1" shows that the app also
        // made the entry the default on the server after enrolling.
        assertEquals("1", enrolment.get("default").getAsString());
    }

    @Test
    public void tappingAnEnrolmentMakesItTheDefaultAndClearsTheFareCache() {
        AppDriver app = new AppDriver();
        AppDriver.riley();
        Account rider = app.server.account("1001");
        rider.eligibilities.add(JsonParser.parseString(
                "{verification_id:'71', identifier:'20241234', date_claimed:'2025-01-02', default:'1'}").getAsJsonObject());
        rider.eligibilities.add(JsonParser.parseString(
                "{verification_id:'72', identifier:'SR-12345', date_claimed:'2025-01-03', default:'0'}").getAsJsonObject());
        app.launch();
        assertNotNull(Fares.getFares(null)); // the fare screen has cached the fares
        // The cache is checked as valid first, so the assertFalse after the tap proves the tap
        // cleared the cache rather than the cache never being filled.
        assertTrue(Fares.hasValidCache(null));
        Activity screen = app.menu("Eligibility");

        tap(app, screen.findViewById(R.id.enrolledEligibilityList), "Senior");

        // setDefaultDeal picks the entry by identifier and writes "0" to every other entry, so
        // only the tapped second entry ends up as "1".
        assertEquals("0", rider.eligibilities.get(0).get("default").getAsString());
        assertEquals("1", rider.eligibilities.get(1).get("default").getAsString());
        assertFalse(Fares.hasValidCache(null));
        ListView active = screen.findViewById(R.id.activeEligibilityList);
        assertEquals("Senior", ((PTEligibility) active.getItemAtPosition(0)).getVerificationTypeName());
    }

    /** Taps the list row of the programme with this name. */
    private static void tap(AppDriver app, ListView list, String name) {
        // Only the children currently laid out are searched, so a row scrolled out of view counts
        // as not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row's tag must be a PTEligibility; a row with any other tag fails on the cast.
            if (name.equals(((PTEligibility) row.getTag()).getVerificationTypeName())) {
                list.performItemClick(row, i, i);
                // The app settles before returning, so the click's work and its server calls
                // finish before the caller asserts.
                app.settle();
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }
}

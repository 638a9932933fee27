/*
 * Drives the profile screen through AppDriver against the stub server. One test edits the name,
 * address, country and state, then checks that server account 1001 took the values. The other
 * blanks the required e-mail field and checks that the save is refused. Both tests open the screen
 * from the side menu after launch. The select helper finds spinner rows by the PLocation name they
 * show, so a test picks a row by its visible text rather than by its position.
 */
package com.branevia.mobile;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import com.branevia.mobile.activities.IFProfileActivity;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.PLocation;
import com.branevia.stubserver.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Edit the profile from the side menu's "Profile". */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void editedNameAndAddressAreSavedOnTheServer() {
        AppDriver app = new AppDriver();
        AppDriver.riley();
        app.launch();
        Activity profile = app.menu("Profile");
        assertTrue(profile instanceof IFProfileActivity);
        assertEquals("Riley", ((EditText) profile.findViewById(R.id.first_name)).getText().toString());

        ((EditText) profile.findViewById(R.id.first_name)).setText("Rory");
        ((EditText) profile.findViewById(R.id.ifp_address1)).setText("9 Bay St");
        ((EditText) profile.findViewById(R.id.ifp_city)).setText("Toronto");
        ((EditText) profile.findViewById(R.id.ifp_zip)).setText("M5J 2N8");
        // Country is picked before state. Select settles after each pick, so the state lookup
        // reads the spinner's rows as they stand once the country change has run.
        select(app, profile.findViewById(R.id.ifp_country), "Canada");
        select(app, profile.findViewById(R.id.ifp_state), "ON");
        app.click(profile.findViewById(R.id.info_first_bottom_bar_button));

        // A successful save finishes the profile screen. The server account read back holds the
        // picked country as the code "CA", while the state keeps "ON".
        assertTrue(profile.isFinishing());
        Account rider = app.server.account("1001");
        assertEquals("Rory", rider.firstName);
        assertEquals("9 Bay St", rider.address);
        assertEquals("Toronto", rider.city);
        assertEquals("M5J 2N8", rider.zip);
        assertEquals("CA", rider.country);
        assertEquals("ON", rider.state);
    }

    @Test
    public void anEmptyRequiredFieldShowsTheRequiredMessage() {
        AppDriver app = new AppDriver();
        AppDriver.riley();
        app.launch();
        Activity profile = app.menu("Profile");
        EditText email = profile.findViewById(R.id.ifp_email);
        email.setText("");
        app.click(profile.findViewById(R.id.info_first_bottom_bar_button));

        assertEquals(StringUtil.getString(R.string.required), String.valueOf(email.getError()));
        // The screen stays open and the server still holds the old e-mail, so the required-field
        // error keeps the edit from reaching the account.
        assertFalse(profile.isFinishing());
        assertEquals("riley@example.com", app.server.account("1001").email);
    }

    /** Picks the spinner row that names this country or state, as the rider would. */
    private static void select(AppDriver app, Spinner spinner, String name) {
        // Walks the rows in order, casting each one to PLocation, and selects the first whose name
        // equals the given one. The settle lets the selection's effects run before the caller goes
        // on. If no row matches, the loop ends and the AssertionError names the missing entry.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (name.equals(((PLocation) spinner.getItemAtPosition(i)).getName())) {
                spinner.setSelection(i);
                app.settle();
                return;
            }
        }
        throw new AssertionError(name + " is not offered");
    }
}

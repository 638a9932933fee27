/*
 * Robolectric tests of the options screen. Each test creates a new AppDriver, signs in the seed
 * rider with AppDriver.riley() and opens "Options" from the side menu. A change made on the screen
 * is checked where it lands: the stub server's Account fields, ApplicationSettings, or the screen
 * opened next. The reminder controls are hidden for the default operator and shown once a parking
 * operator is selected in the settings.
 */
package com.branevia.mobile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.branevia.mobile.activities.IFRoutePlanner;
import com.branevia.mobile.activities.IFTransitTicketManagerActivity;
import com.branevia.mobile.models.Operator;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.LandingPage;
import com.branevia.stubserver.Account;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The options reached from the side menu's "Options". */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    @Test
    public void tickingReceiptsAsksForAnEmailAndTurnsThemOnOnTheServer() {
        AppDriver app = new AppDriver();
        AppDriver.riley();
        Account rider = app.server.account("1001");
        // Clearing the e-mail held on the server makes ticking receipts ask for an address first.
        rider.email = "";
        app.launch();
        Activity options = app.menu("Options");
        // The reminders box is hidden for the default operator; the last test shows it once a
        // parking operator is chosen.
        assertEquals(View.GONE, options.findViewById(R.id.ifo_enable_reminders_chkbx).getVisibility());

        app.click(options.findViewById(R.id.ifo_email_receipt_chkbx));
        ViewGroup prompt = options.findViewById(R.id.boxContainer);
        // The prompt's text field and its button are looked up inside boxContainer.
        AppDriver.find(prompt, EditText.class).setText("riley.r@example.com");
        app.click(AppDriver.find(prompt, Button.class));

        // rider is the stub's own Account object, so the saved address and the receipt flag can be
        // read straight from it.
        assertEquals("riley.r@example.com", rider.email);
        assertTrue(rider.enableReceipt);
        assertTrue(((CheckBox) options.findViewById(R.id.ifo_email_receipt_chkbx)).isChecked());
    }

    @Test
    public void choosingSpanishShowsTheServersSpanishStrings() {
        AppDriver app = new AppDriver();
        AppDriver.riley();
        app.launch();
        Activity options = app.menu("Options");

        ((Spinner) options.findViewById(R.id.ifo_locale_spinner)).setSelection(1);
        Activity landing = app.settle();

        assertTrue(options.isFinishing());
        assertTrue(landing instanceof IFTransitTicketManagerActivity);
        assertEquals("es_US", ApplicationSettings.getInAppLanguageSettingNoDefault(landing));
        // The side menu is opened so its entries can be read in the server's Spanish strings.
        app.click(landing.findViewById(R.id.info_first_bottom_bar_menu));
        List<String> texts = app.screenTexts();
        assertTrue(texts.toString(), texts.contains("Comprar boletos") && texts.contains("Mis boletos"));
    }

    @Test
    public void theChosenStartScreenOpensOnTheNextStart() {
        AppDriver app = new AppDriver();
        AppDriver.riley();
        app.launch();
        Activity options = app.menu("Options");
        Spinner start = options.findViewById(R.id.ifo_def_activity_spinner);
        for (int i = 0; i < start.getCount(); i++) {
            // The enum constant is compared by identity, which is valid for enum values.
            if (start.getItemAtPosition(i) == LandingPage.Page.ROUTE_PLANNER) start.setSelection(i);
        }
        app.settle();
        // The choice is only saved; it does not open the planner now.
        assertFalse(app.hasOpened(IFRoutePlanner.class));

        // A fresh process makes the next launch read the saved start screen.
        AppDriver.freshProcess();
        assertTrue(app.launch() instanceof IFRoutePlanner);
    }

    @Test
    public void turningRemindersOffOnAParkingOperatorUpdatesTheServerAndLocksTheSound() {
        AppDriver app = new AppDriver();
        AppDriver.riley();
        ApplicationSettings.setSelectedOperator(RuntimeEnvironment.getApplication(),
                new Gson().fromJson("{id: 211, name: 'Harbor Parking'}", Operator.class));
        app.launch();
        Activity options = app.menu("Options");
        CheckBox reminders = options.findViewById(R.id.ifo_enable_reminders_chkbx);
        CheckBox sound = options.findViewById(R.id.ifo_reminder_sound_chkbx);
        assertEquals(View.VISIBLE, reminders.getVisibility());
        assertTrue(reminders.isChecked());
        // Sound is turned on first, so turning reminders off can be seen to clear it.
        app.click(sound);
        assertTrue(ApplicationSettings.isEnabledReminderSound(options));

        app.click(reminders);

        // Unticking reminders sets sendReminder to false on the server at once.
        assertFalse(app.server.account("1001").sendReminder);
        assertFalse(sound.isChecked());
        assertFalse(sound.isEnabled());
        // The sound setting is cleared in ApplicationSettings as well as on the screen.
        assertFalse(ApplicationSettings.isEnabledReminderSound(options));
    }
}

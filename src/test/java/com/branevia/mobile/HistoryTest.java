/*
 * Robolectric tests of the riding-history screen and its receipt e-mail against the stub server.
 * Before each test, signedIn() creates a new AppDriver, signs in the seed rider and fixes Active
 * tickets as the landing page; the test then launches and opens the history through the side menu.
 * Rows are read through the list adapter by building each row with getView, so rows that are off
 * screen are counted too. Clicking a row expands it and shows the receipt button that the receipt
 * tests use.
 */
package com.branevia.mobile;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.branevia.mobile.activities.IFHistoryActivity;
import com.branevia.mobile.activities.IFTransitSessionActivity;
import com.branevia.mobile.models.ParkerHistory;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.LandingPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Browse and search the riding history, and e-mail a receipt for a past trip. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private AppDriver app;

    @Before
    public void signedIn() {
        app = new AppDriver();
        AppDriver.riley();
        // Fixing the landing page makes the screen that app.launch() opens predictable for every
        // test.
        LandingPage.setDefault(LandingPage.Page.ACTIVE_TICKETS);
    }

    @Test
    public void historyListsTheTripsAndSearchFiltersThem() throws Exception {
        // Buying a fare on route 201 and using it at once adds a third trip, which sorts ahead of
        // the two seed trips.
        AppDriver.buyAndUseNow("201", null, null);
        app.launch();
        Activity history = app.menu("Riding history");
        assertTrue(history instanceof IFHistoryActivity);
        ListView list = history.findViewById(R.id.if_history_list);
        List<List<String>> rows = rows(list);
        assertEquals(3, rows.size()); // the Day Pass just bought, then the seed trips 7001 and 7000
        // Newest first: the Day Pass at $6.00, then a seed trip at $2.50. The row texts go into
        // the failure message.
        assertTrue(rows.toString(), rows.get(0).contains("$6.00") && rows.get(1).contains("$2.50"));
        // Passing null as the convertView builds a fresh row view, so its title can be read
        // directly.
        TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.if_history_item_name);
        assertEquals("Day Pass", title.getText().toString());

        ((EditText) history.findViewById(R.id.filter)).setText("day pass");
        app.settle();
        rows = rows(list);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).contains("$6.00"));

        // Back folds the filtered row that is open, and the screen stays.
        ((EditText) history.findViewById(R.id.filter)).setText("local bus");
        app.settle();
        // After filtering, the first child shown is the first matching row.
        list.performItemClick(list.getChildAt(0), 0, 0);
        app.settle();
        assertTrue(((ParkerHistory) list.getAdapter().getItem(0)).isExpanded());
        // Back first collapses the open row rather than leaving, as the two assertions after it
        // check.
        history.onBackPressed();
        app.settle();
        assertFalse(((ParkerHistory) list.getAdapter().getItem(0)).isExpanded());
        assertSame(history, app.current());

        // The side menu still works from the history screen after Back.
        assertTrue(app.menu("Active tickets") instanceof IFTransitSessionActivity);
    }

    @Test
    public void sendReceiptReachesTheServer() {
        // With no address on file, the receipt button asks for one first, as the next test shows.
        ApplicationSettings.setHasEmailAddress(RuntimeEnvironment.getApplication(), true); // on file since sign-in
        Activity history = openTrip7001();
        app.click(history.findViewById(R.id.if_email_receipt_button));
        // The stub records each trip id a receipt was sent for.
        assertEquals(Arrays.asList("7001"), app.server.account("1001").receiptsSent);
        assertTrue(AppDriver.texts(ShadowToast.getLatestToast().getView()).contains("Receipt sent to riley@example.com. Thank you for riding with Branford Transit."));
    }

    @Test
    public void receiptAsksForAnAddressInItsFormat() {
        Activity history = openTrip7001();
        app.click(history.findViewById(R.id.if_email_receipt_button));
        // The search box (R.id.filter) is excluded, so the EditText found is the one in the
        // address dialogue.
        EditText email = find(history, EditText.class, R.id.filter);
        // Takes the last touchable Button in the window, which is the dialogue's update button.
        Button update = find(history, Button.class, 0);
        // An address with no top-level domain is refused: the field shows an error, and no receipt
        // reaches the server.
        email.setText("riley@example");
        app.click(update);
        assertEquals("Invalid email address", String.valueOf(email.getError()));
        assertTrue(app.server.account("1001").receiptsSent.isEmpty());

        // A plus sign in the local part and a longer top-level domain are accepted. The address is
        // saved on the account and the receipt is then sent.
        email.setText("riley+rides@example.travel");
        app.click(update);
        assertEquals("riley+rides@example.travel", app.server.account("1001").email);
        assertEquals(Arrays.asList("7001"), app.server.account("1001").receiptsSent);
    }

    /** Opens the history from the side menu and expands the seed trip 7001. */
    private Activity openTrip7001() {
        app.launch();
        Activity history = app.menu("Riding history");
        ListView list = history.findViewById(R.id.if_history_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        app.settle();
        return history;
    }

    /** The last view of the type in the screen (the dialogue's), other than the one with this id. */
    private static <T extends View> T find(Activity screen, Class<T> type, int except) {
        // Each later match overwrites the earlier one, so the last one in window order wins; if
        // nothing matches, the result is null.
        T found = null;
        // getTouchables lists only touchable views, which is enough for the field and button this
        // helper looks for.
        ArrayList<View> all = screen.getWindow().getDecorView().getTouchables();
        for (View v : all) if (type.isInstance(v) && v.getId() != except) found = type.cast(v);
        return found;
    }

    private static List<List<String>> rows(ListView list) {
        List<List<String>> rows = new ArrayList<>();
        // Each row's texts are collected in adapter order, one list per row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(AppDriver.texts(list.getAdapter().getView(i, null, list)));
        return rows;
    }
}

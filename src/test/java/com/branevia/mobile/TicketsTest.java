/*
 * Walks the fare purchase flow screen by screen and reads results from three places: the screen
 * texts AppDriver collects, Cart's stored JSON of fare ids and quantities, and the stub server's
 * account 1001. Helpers chain the taps a rider makes: menu() picks a side-menu entry, openCart()
 * seeds the cart before opening it, payWithSavedCard() goes from the payment row to Confirm, and
 * find() searches the shown view tree for a text or a view type. The totals asserted imply fare
 * 101 costs $2.50, fare 201 $6.00 and Youth fare 102 $1.25.
 */
package com.branevia.mobile;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.branevia.mobile.activities.IFSelectFareActivity;
import com.branevia.mobile.activities.IFTransitCartActivity;
import com.branevia.mobile.activities.IFTransitSessionActivity;
import com.branevia.mobile.activities.IFTransitTicketManagerActivity;
import com.branevia.mobile.fragments.menu.InfoFirstMenuItem;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Cart;
import com.branevia.stubserver.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Choose fares into the cart, remove them, discount codes, paying with the saved card,
 * and activating stored tickets from the ticket wallet; signed in as the seed rider 1001.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest {

    @Test
    public void choosingAFareAndQuantityPutsThemInTheCart() {
        AppDriver app = new AppDriver();
        AppDriver.riley();
        Activity screen = menu(app, app.launch(), "Buy tickets");
        assertTrue(screen instanceof IFSelectFareActivity);

        Spinner type = screen.findViewById(R.id.ticketSpinner);
        // Renders the second spinner row through the adapter to check its label before selecting
        // that same position.
        assertEquals("$1.25 - Youth", ((TextView) type.getAdapter().getView(1, null, type).findViewById(R.id.spinnerRow)).getText().toString());
        type.setSelection(1);
        // Settled after each selection so the selection listeners have run before the next step
        // reads the screen.
        app.settle();
        ((Spinner) screen.findViewById(R.id.quantitySpinner)).setSelection(1);
        app.settle();
        Activity cart = app.click(screen.findViewById(R.id.info_first_bottom_bar_button));

        assertTrue(cart instanceof IFTransitCartActivity);
        // Position 1 of the quantity spinner is stored as number 2 for the Youth fare, id 102.
        assertEquals("[{\"id\":\"102\",\"number\":2}]", Cart.getCartContents());
        List<String> texts = app.screenTexts();
        // The line price is the fare times the quantity: 2 x $1.25 = $2.50.
        assertTrue(texts.toString(), texts.containsAll(List.of("Youth", "Qty 2, $2.50", "2 x Youth", "$2.50")));
    }

    @Test
    public void leavingTheAppBeforeTheFirstRunTipIsDueDoesNotCrash() {
        AppDriver app = new AppDriver();
        AppDriver.riley();
        menu(app, app.launch(), "Buy tickets");
        app.closeAll();
        // Advancing past the tip's due time with no screen open is the case checked; the hint flag
        // must stay unset because the tip never showed.
        app.pass(500); // the tip was due 450 ms after the fares appeared
        assertFalse(ApplicationSettings.getFareHintShown(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void swipingACartRowRemovesThatTicketAndTheServerRepricesTheCart() {
        AppDriver app = new AppDriver();
        Activity cart = openCart(app, "[{\"id\":\"101\",\"number\":1},{\"id\":\"201\",\"number\":1}]");
        // Two lines of one each: $2.50 for fare 101 plus $6.00 for fare 201 gives $8.50.
        assertEquals("$8.50", total(app));
        ListView rows = cart.findViewById(R.id.if_cart_list);
        assertEquals(2, rows.getCount());

        // Row 0 holds fare 101, the first line given to the cart, so after removal only 201 is
        // left.
        swipe(rows, 0);
        app.settle();

        assertEquals(1, rows.getCount());
        assertEquals("[{\"id\":\"201\",\"number\":1}]", Cart.getCartContents());
        // The server's total now covers fare 201 alone, $8.50 - $2.50 = $6.00.
        assertEquals("$6.00", total(app));
        assertFalse(app.screenTexts().contains("1 x Adult"));
    }

    @Test
    public void aDiscountCodeLowersTheTotalAndCanBeRemoved() {
        AppDriver app = new AppDriver();
        Activity cart = openCart(app, "[{\"id\":\"201\",\"number\":1}]");
        assertEquals("$6.00", total(app));

        enterCode(app, cart, "SAVE50");

        // SAVE50 is expected to halve the $6.00 total to $3.00.
        assertEquals("$3.00", total(app));
        assertTrue(app.screenTexts().contains("Code SAVE50 applied"));
        app.click(find(cart, "Remove"));
        assertEquals("$6.00", total(app));
        assertTrue(app.screenTexts().contains("Have a coupon code?"));
    }

    @Test
    public void anEmptyCodeShowsTheInputError() {
        AppDriver app = new AppDriver();
        Activity cart = openCart(app, "[{\"id\":\"201\",\"number\":1}]");

        enterCode(app, cart, "");

        assertTrue(app.screenTexts().contains("Please enter a code."));
        assertEquals("$6.00", total(app));
    }

    @Test
    public void payingWithTheSavedCardActivatesTheTicketsAndShowsThem() {
        AppDriver app = new AppDriver();
        Activity cart = openCart(app, "[{\"id\":\"101\",\"number\":2}]");
        // The use-now box starts checked, which leads the payment to start the tickets at once.
        assertTrue(((CheckBox) cart.findViewById(R.id.useTicketsNow)).isChecked());

        Activity shown = payWithSavedCard(app, cart);
        shown = app.click(find(shown, "YES"));

        assertTrue(shown instanceof IFTransitSessionActivity);
        List<Account.Ride> rides = app.server.account("1001").rides;
        assertEquals(2, rides.size());
        for (Account.Ride ride : rides) assertTrue(ride.start > 0);
        // Two fare-101 tickets at $2.50 each make the $5.00 charged to the saved card.
        assertTrue(app.server.log().contains("Charged $5.00 to visa ending 1111"));
        // A completed payment is expected to clear the stored cart to null.
        assertNull(Cart.getCartContents());
        assertTrue(menu(app, shown, "My tickets") instanceof IFTransitTicketManagerActivity);
        assertTrue(app.screenTexts().toString(), app.screenTexts().contains("Adult"));
    }

    @Test
    public void ticketsBoughtForLaterWaitInTheWalletUntilUseNow() {
        AppDriver app = new AppDriver();
        Activity cart = openCart(app, "[{\"id\":\"201\",\"number\":2}]");
        // Clearing the use-now box makes the bought tickets wait unstarted in the wallet.
        cart.findViewById(R.id.useTicketsNow).performClick();

        Activity wallet = payWithSavedCard(app, cart);

        assertTrue(wallet instanceof IFTransitTicketManagerActivity);
        List<Account.Ride> rides = app.server.account("1001").rides;
        assertEquals(2, rides.size());
        // Unstarted rides have start 0, so the two starts add up to 0.
        assertEquals(0, rides.get(0).start + rides.get(1).start);
        ListView stored = wallet.findViewById(R.id.inActiveTicketList);
        // Two tickets of the same fare are expected to show as one stored row.
        assertEquals(1, stored.getCount());
        stored.performItemClick(stored.getChildAt(0), 0, 0);
        View use = wallet.findViewById(R.id.info_first_bottom_bar_button);
        // The button counts the tickets about to be used; one is expected here.
        assertEquals("Use now (1)", ((TextView) use).getText().toString());
        app.click(use);
        Activity shown = app.click(find(wallet, "Activate"));

        assertTrue(shown instanceof IFTransitSessionActivity);
        // rides is the server account's own list, so its first ride now has a start time while the
        // second stays unstarted.
        assertTrue(rides.get(0).start > 0);
        assertEquals(0, rides.get(1).start);
    }

    /** Opens the side menu of a screen and taps the entry with this title. */
    private static Activity menu(AppDriver app, Activity screen, String entry) {
        // The side menu is opened from this screen's bottom bar, and its list lives in the same
        // screen's views.
        app.click(screen.findViewById(R.id.info_first_bottom_bar_menu));
        ListView items = screen.findViewById(R.id.menuList);
        for (int i = 0; i < items.getCount(); i++) {
            if (entry.equals(((InfoFirstMenuItem) items.getItemAtPosition(i)).getTitle())) {
                // Clicked with no view and the position as id; settle then returns the screen in
                // front after the tap.
                items.performItemClick(null, i, i);
                return app.settle();
            }
        }
        // Reached only when no menu item's title equals the entry.
        throw new AssertionError("no menu entry " + entry);
    }

    /** The signed-in rider, with these lines put in the cart, opens it from the title bar's cart icon. */
    private static Activity openCart(AppDriver app, String lines) {
        AppDriver.riley();
        Activity start = app.launch();
        // The lines are stored before the tap, so the cart screen reads them when it opens.
        Cart.setCartContents(lines);
        return app.click(start.findViewById(R.id.info_first_titleBar_right_icon_wrap));
    }

    /** The total row of the fee summary the server returned. */
    private static String total(AppDriver app) {
        List<String> texts = app.screenTexts();
        // Takes the text right after the Total label in screen order: for ["Total", "$6.00"] it
        // returns "$6.00".
        return texts.get(texts.indexOf("Total") + 1);
    }

    private static void enterCode(AppDriver app, Activity cart, String code) {
        app.click(cart.findViewById(R.id.info_first_cart_validation_label));
        // The first shown EditText in the cart's window is taken as the code input opened by the
        // label tap.
        EditText input = find(cart.getWindow().getDecorView(), EditText.class);
        input.setText(code);
        app.click(find(cart, "Validate"));
    }

    /** Payment row, then the card among the payment methods, the saved Visa, Pay now and Confirm. */
    private static Activity payWithSavedCard(AppDriver app, Activity cart) {
        Activity methods = app.click(cart.findViewById(R.id.info_first_cart_payment_mode));
        Activity cards = app.click(methods.findViewById(R.id.ccButton));
        ListView list = cards.findViewById(R.id.card_list);
        list.performItemClick(null, 0, 0);
        // Choosing the card returns to the cart, which must be the screen in front again.
        assertEquals(cart, app.settle());
        assertTrue(app.screenTexts().contains("My Visa"));
        app.click(cart.findViewById(R.id.info_first_bottom_bar_button));
        return app.click(find(cart, "Confirm"));
    }

    /** Drags a row of the list sideways across most of its width, as a finger does. */
    private static void swipe(ListView list, int row) {
        View v = list.getChildAt(row);
        // Every event is sent at the vertical middle of the row, so the whole gesture stays on
        // that one row.
        float y = v.getTop() + v.getHeight() / 2f;
        float width = list.getWidth();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 4; i++) {
            // Four moves, each 40 ms and a fifth of the width apart: for width 1000 the x values
            // are 210, 410, 610 and 810.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, MotionEvent.ACTION_MOVE, 10 + width * 0.2f * i, y, 0));
        }
        // Lifted at 80% of the width 200 ms after the press, the same point as the last move.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10 + width * 0.8f, y, 0));
        // The main looper is advanced two seconds so delayed work the swipe started, such as the
        // row's removal, has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The shown view of the screen whose text is this. */
    private static View find(Activity screen, String text) {
        View found = find(screen.getWindow().getDecorView(), text);
        if (found == null) throw new AssertionError("nothing shows " + text);
        return found;
    }

    private static View find(View v, Object what) {
        // isShown is false when the view or any ancestor is hidden, so returning here skips a
        // whole hidden subtree.
        if (!v.isShown()) return null;
        // A Class argument matches any view of that type; otherwise only a TextView, buttons
        // included, whose text equals the string exactly.
        if (what instanceof Class ? ((Class<?>) what).isInstance(v)
                : v instanceof TextView && ((TextView) v).getText().toString().equals(what)) return v;
        if (v instanceof ViewGroup) {
            // Children are searched in order, depth first, and the first match found is returned.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), what);
                if (found != null) return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        // The cast to Object selects the general overload; without it the call would resolve to
        // this method again.
        return (T) find(root, (Object) type);
    }
}

/*
 * Robolectric tests that walk the payment screens against the stub server as the seed rider,
 * checking both what the screens show and what the server's Account objects record. Navigation
 * goes through helpers: signedIn() launches, signs in and opens the fare screen; paymentMethods()
 * opens the side menu and picks "Payment" by its title; walletDetail() goes on to the first
 * wallet. pick() taps a list row and select() sets a spinner, each followed by app.settle(), which
 * returns the screen now in front so a test can assert where it landed. Toast and dialogue texts
 * are read from the view tree with text() and the recursive find().
 */
package com.branevia.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.branevia.mobile.activities.IFCardListActivity;
import com.branevia.mobile.activities.IFCardUpdateActivity;
import com.branevia.mobile.activities.IFSelectFareActivity;
import com.branevia.mobile.activities.IFTransitCartActivity;
import com.branevia.mobile.activities.IFTransitPaymentMethodActivity;
import com.branevia.mobile.activities.IFZoneCashAccountListActivity;
import com.branevia.mobile.activities.IFZoneCashDetailActivity;
import com.branevia.mobile.activities.IFZoneCashOfferListActivity;
import com.branevia.mobile.fragments.menu.InfoFirstMenuItem;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.Cart;
import com.branevia.stubserver.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * How to pay, cards and wallets, through the screens the side menu's "Payment" entry
 * and the cart open, as the seed rider 1001 (Visa 3001, wallet 4001 of $15.00 funded by 3001).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * A new driver and context for each test instance; the stub's accounts are read through
     * app.server.
     */
    private final AppDriver app = new AppDriver();
    private final Context context = RuntimeEnvironment.getApplication();

    /** The cart's payment row, the card button, a saved card picked for the cart. */
    @Test
    public void aSavedCardPickedFromThePaymentScreenReturnsToTheCart() {
        Activity fares = signedIn();
        // The fare screen's bottom-bar button opens the cart.
        Activity cart = app.click(fares.findViewById(R.id.info_first_bottom_bar_button));
        assertTrue(cart instanceof IFTransitCartActivity);
        // No payment method is chosen yet, so the cart prompts for one.
        assertTrue(app.screenTexts().contains(StringUtil.getString(R.string.pma_select_method)));

        Activity methods = app.click(cart.findViewById(R.id.info_first_cart_payment_mode));
        assertTrue(methods instanceof IFTransitPaymentMethodActivity);
        Activity cards = app.click(methods.findViewById(R.id.ccButton));
        assertTrue(cards instanceof IFCardListActivity);
        // Picking a card finishes the card list and the method screen, returning to the same cart
        // instance rather than opening a new cart.
        Activity back = pick(cards.findViewById(R.id.card_list), 0);

        assertSame(cart, back);
        // The choice is held in Cart's static state, which the cart's payment row then displays by
        // card name.
        assertEquals("3001", Cart.getSelectedCardId());
        assertEquals("My Visa", ((TextView) cart.findViewById(R.id.info_first_cart_payment_mode_text)).getText().toString());
        // The checkout button shows only once a payment method is set.
        assertEquals(View.VISIBLE, cart.findViewById(R.id.info_first_bottom_bar_button).getVisibility());
    }

    /** A typed card is checked for expiry, then saved on the server and listed. */
    @Test
    public void aTypedCardIsSavedOnTheServerAndListed() {
        // The camera permission is granted, so the scan button gets past the permission check to
        // the unsupported-scanner toast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity cards = app.click(paymentMethods().findViewById(R.id.ccButton));
        Activity form = app.click(cards.findViewById(R.id.info_first_bottom_bar_button));
        assertTrue(form instanceof IFCardUpdateActivity);
        // The camera is allowed, but none can scan here: card.io declines and the number is typed.
        app.click(form.findViewById(R.id.card_io_button));
        assertEquals(StringUtil.getString(R.string.if_cardio_unsupported), toastText());
        EditText number = form.findViewById(R.id.cardNumberTextBox);
        // Grouping follows the length: 15 digits become 4-6-5 ("3787-344936-71000"), and the 16
        // digits below become 4-4-4-4.
        number.setText("378734493671000");
        assertEquals("3787-344936-71000", number.getText().toString());
        number.setText("5555555555554444");
        assertEquals("5555-5555-5555-4444", number.getText().toString());
        ((EditText) form.findViewById(R.id.cvvTextBox)).setText("123");
        ((EditText) form.findViewById(R.id.zipCodeTextBox)).setText("28202");
        // The live stub Account; it starts with the one seed card.
        Account rider = app.server.account("1001");

        // Only this year's months can be past: January is expired from February on.
        if (Calendar.getInstance().get(Calendar.MONTH) > Calendar.JANUARY) {
            select(form.findViewById(R.id.monthSpinner), 0);
            // A past month is refused with a toast, the form stays open, and the server still
            // holds only the seed card.
            app.click(form.findViewById(R.id.info_first_bottom_bar_button));
            assertEquals(StringUtil.getString(R.string.pa_expiration_off), toastText());
            assertSame(form, app.current());
            assertEquals(1, rider.cards.size());
        }

        // Position 11 is December, and year position 2 is the current year plus two, which is what
        // saved.expYear is checked against.
        select(form.findViewById(R.id.monthSpinner), 11);
        select(form.findViewById(R.id.yearSpinner), 2);
        Activity list = app.click(form.findViewById(R.id.info_first_bottom_bar_button));

        assertSame(cards, list);
        assertEquals(2, rider.cards.size());
        // The new card is appended after the seed card, at index 1.
        Account.Card saved = rider.cards.get(1);
        assertEquals("5555555555554444", saved.number);
        assertEquals("12", saved.expMonth);
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 2), saved.expYear);
        // The saved name combines the card type and the last four digits: Mastercard plus 4444.
        assertEquals("Mastercard-4444", saved.name);
        assertTrue(AppDriver.texts(list.findViewById(R.id.card_list)).contains("Mastercard-4444"));
    }

    /** The wallet list and a wallet's history, from the server. */
    @Test
    public void walletsShowTheirBalanceAndHistory() {
        Activity wallets = app.click(paymentMethods().findViewById(R.id.zoneCashButton));
        assertTrue(wallets instanceof IFZoneCashAccountListActivity);
        List<String> shown = AppDriver.texts(wallets.findViewById(R.id.parker_zonecash_list));
        assertTrue(shown.toString(), shown.contains("Stored Value"));
        // The balance is checked on the joined text, since it may share a line with other text.
        assertTrue(shown.toString(), shown.toString().contains("$15.00"));

        Activity detail = pick(wallets.findViewById(R.id.parker_zonecash_list), 0);
        assertTrue(detail instanceof IFZoneCashDetailActivity);
        assertEquals("$15.00", text(detail, R.id.zc_balance));
        ListView history = detail.findViewById(R.id.zc_history_list);
        // Two entries: a $5.00 debit and a $20.00 credit, matching the $15.00 balance (20 − 5 =
        // 15).
        assertEquals(2, history.getAdapter().getCount());
        List<String> usage = AppDriver.texts(history.getAdapter().getView(0, null, history));
        // The use time is shown month first, on a 12-hour clock.
        assertTrue(usage.toString(), usage.contains("$5.00") && usage.contains("01/10/2025 08:15 AM")
                && usage.contains("(" + StringUtil.getString(R.string.zch_header_debit) + ")"));
        List<String> purchase = AppDriver.texts(history.getAdapter().getView(1, null, history));
        assertTrue(purchase.toString(), purchase.contains("$20.00")
                && purchase.contains("(" + StringUtil.getString(R.string.zch_header_credit) + ")"));
    }

    /** An offer bought with a card makes a new wallet funded by that card. */
    @Test
    public void buyingAnOfferCreatesAWalletFundedByThePickedCard() {
        Activity wallets = app.click(paymentMethods().findViewById(R.id.zoneCashButton));
        Activity offers = app.click(wallets.findViewById(R.id.info_first_bottom_bar_button));
        assertTrue(offers instanceof IFZoneCashOfferListActivity);
        ListView offerList = offers.findViewById(R.id.offer_list);
        assertEquals(2, offerList.getAdapter().getCount());
        // The rider holds the one wallet of "Stored Value" that may be bought.
        assertSame(offers, pick(offerList, 0));
        assertEquals(StringUtil.getString(R.string.zco_max_reached), toastText());

        Activity cards = pick(offerList, 1);
        assertTrue(cards instanceof IFCardListActivity);
        assertTrue(app.screenTexts().contains(StringUtil.getString(R.string.zonecash_select_source_button_text)));
        // After a card is picked, the offer's confirmation shows its name, "Bonus Pack".
        pick(cards.findViewById(R.id.card_list), 0);
        assertTrue(app.screenTexts().contains("Bonus Pack"));
        // The confirm button's text is upper-cased on screen, and withText matches it exactly,
        // case included.
        Activity back = app.click(withText(offers, StringUtil.getString(R.string.info_first_confirm).toUpperCase()));

        assertSame(wallets, back);
        List<Account.Wallet> held = app.server.account("1001").wallets;
        assertEquals(2, held.size());
        assertEquals("9", held.get(1).offer.get("id").getAsString());
        assertEquals("3001", held.get(1).cardId);
        // Balances are in cents: 4500 is $45.00, and the new wallet is funded by card 3001.
        assertEquals(4500, held.get(1).balance);
        // Back on the wallet list, the new wallet shows as a second row.
        assertEquals(2, ((ListView) wallets.findViewById(R.id.parker_zonecash_list)).getAdapter().getCount());
    }

    /** A top-up now raises the wallet's balance on the server and on the screen. */
    @Test
    public void topUpRaisesTheBalance() {
        Activity detail = walletDetail();
        // Position 1 on the recharge spinner is a $10.00 top-up.
        select(detail.findViewById(R.id.rechargeSpinner), 1);
        app.click(detail.findViewById(R.id.zc_recharge_now));
        app.click(withText(detail, StringUtil.getString(R.string.info_first_confirm).toUpperCase()));

        // 1500 + 1000 = 2500 cents, shown as $25.00.
        assertEquals(2500, app.server.account("1001").wallets.get(0).balance);
        assertEquals("$25.00", text(detail, R.id.zc_balance));
        assertEquals(StringUtil.getString(R.string.zcl_recharge_success, "$10.00"), toastText());
    }

    /** The auto-recharge amount picked is stored on the server. */
    @Test
    public void autoRechargeAmountIsStored() {
        Activity detail = walletDetail();
        // Position 2 turns on auto-refill at 2000 cents ($20.00) at once, with no confirmation
        // step.
        select(detail.findViewById(R.id.rechargeSpinner), 2);

        Account.Wallet wallet = app.server.account("1001").wallets.get(0);
        assertTrue(wallet.autoRefill);
        assertEquals(2000, wallet.refillAmount);
        assertEquals(StringUtil.getString(R.string.zcl_update_success), toastText());
    }

    /** Another saved card becomes the wallet's funding source. */
    @Test
    public void anotherCardFundsTheWallet() {
        Account.Card mastercard = new Account.Card();
        mastercard.id = "3002";
        mastercard.number = "5555555555554444";
        mastercard.expMonth = "10";
        mastercard.expYear = "2031";
        mastercard.type = "mastercard";
        mastercard.name = "Work card";
        // The card is added on the stub before navigating, so the card list shows it at index 1,
        // after the seed Visa.
        app.server.account("1001").cards.add(mastercard);
        Activity detail = walletDetail();

        Activity cards = app.click(detail.findViewById(R.id.zc_change_funding_source));
        assertTrue(cards instanceof IFCardListActivity);
        Activity back = pick(cards.findViewById(R.id.card_list), 1);

        // Picking the card returns to the same wallet detail, which then names the new card as its
        // funding source.
        assertSame(detail, back);
        assertEquals("3002", app.server.account("1001").wallets.get(0).cardId);
        assertTrue(text(detail, R.id.zc_funded_by).endsWith("Work card"));
    }

    /** A fresh start loads the operator's settings; then the seed rider is signed in. */
    private Activity signedIn() {
        // The launch comes before sign-in, so the start loads the operator's settings without a
        // signed-in rider.
        app.launch();
        AppDriver.riley();
        return app.open(new Intent(context, IFSelectFareActivity.class));
    }

    /** The side menu's "Payment" entry, from the fare screen. */
    private Activity paymentMethods() {
        Activity fares = signedIn();
        app.click(fares.findViewById(R.id.info_first_bottom_bar_menu));
        ListView menu = fares.findViewById(R.id.menuList);
        String payment = StringUtil.getString(R.string.info_first_side_menu_payment);
        // The Payment entry is found by its title, not by position; rows that are not
        // InfoFirstMenuItem are skipped.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            Object item = menu.getAdapter().getItem(i);
            if (item instanceof InfoFirstMenuItem && payment.equals(((InfoFirstMenuItem) item).getTitle())) {
                Activity methods = pick(menu, i);
                assertTrue(methods instanceof IFTransitPaymentMethodActivity);
                return methods;
            }
        }
        // Fails the test when no entry carries the Payment title.
        throw new AssertionError("no Payment entry in the side menu");
    }

    private Activity walletDetail() {
        Activity wallets = app.click(paymentMethods().findViewById(R.id.zoneCashButton));
        return pick(wallets.findViewById(R.id.parker_zonecash_list), 0);
    }

    /** Taps a list row. */
    private Activity pick(ListView list, int position) {
        // A fresh row view is built for the click, with the id taken from the adapter, so rows not
        // on screen can be tapped too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        return app.settle();
    }

    private void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        app.settle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String toastText() {
        // Fails clearly when no toast was shown, rather than with a NullPointerException on the
        // next line.
        assertNotNull(ShadowToast.getLatestToast());
        // The toast uses a custom layout; its text is in R.id.toast_message.
        return text(ShadowToast.getLatestToast().getView(), R.id.toast_message);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The visible view showing exactly this text, under the screen's window. */
    private static View withText(Activity screen, String text) {
        View found = find(screen.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, found);
        return found;
    }

    private static View find(View v, String text) {
        // Skips views that are not VISIBLE, together with everything under them, so hidden copies
        // of a text never match.
        if (v.getVisibility() != View.VISIBLE) return null;
        // Only an exact, case-sensitive match counts.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                // The search is depth-first in child order, and the first match wins.
                if (found != null) return found;
            }
        }
        return null;
    }
}

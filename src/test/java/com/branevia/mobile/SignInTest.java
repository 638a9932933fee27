/*
 * Drives sign-in, sign-up, PIN reset, automatic re-login, operator choice and sign-out through the
 * login views. Results are checked in ApplicationSettings and in the stub server's accounts. Each
 * flow chains helpers: openLogin reaches the contact field, enterContact and enterCode step
 * through the views, and newPin sets a PIN. Every click goes through tap, which hands control to
 * until. until keeps settling the app against a 20-second wall-clock deadline until a condition
 * holds, because a single settle may not cover the background work. view and find locate a shown
 * text view by its label.
 */
package com.branevia.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.branevia.mobile.activities.IFCardUpdateActivity;
import com.branevia.mobile.activities.IFOperatorSelectorActivity;
import com.branevia.mobile.activities.IFSelectFareActivity;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.activities.LandingPageActivity;
import com.branevia.mobile.activities.SplashActivity;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.ui.ViewUtils;
import com.branevia.stubserver.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign in, sign up, PIN reset, automatic re-login, operator choice and sign-out, through
 * the login views from the landing page's Login button (or the screen the app opens), against the
 * stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The application context read by every ApplicationSettings check in these tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void signInWithPhoneCodeAndPin() {
        AppDriver app = new AppDriver();
        Activity s = openLogin(app);
        enterContact(app, s, "7045550101");
        // The stub server keeps the last code it issued for each contact, so the test reads the
        // code back from the server.
        enterCode(app, s, app.server.lastCode("7045550101"));
        type(s, R.id.pin_code_field, "1234");
        // The wait covers both the fare screen and push registration, because the stored push id
        // is compared with the server account below.
        tap(app, s.findViewById(R.id.pin_action_button), "fares and push registration",
                () -> app.current() instanceof IFSelectFareActivity && ApplicationSettings.isPushIdResgisgtered(context));

        assertTrue(app.screenTexts().contains("Local Bus"));
        assertNotNull(ApplicationSettings.getSessionKey(context));
        assertEquals("1001", ApplicationSettings.getParkerId(context));
        assertEquals("1234", ApplicationSettings.getUserPin(context));
        assertNotNull(ApplicationSettings.getPushId(context));
        assertEquals(ApplicationSettings.getPushId(context), app.server.account("1001").pushToken);
    }

    @Test
    public void wrongCodeAndThreeDigitPinAreRefused() {
        AppDriver app = new AppDriver();
        Activity s = openLogin(app);
        enterContact(app, s, "7045550101");
        String code = app.server.lastCode("7045550101");
        EditText codeField = s.findViewById(R.id.svc_code_field);
        // The wrong code is whichever of "111" and "222" differs from the real code, so it can
        // never match by chance.
        codeField.setText(code.equals("111") ? "222" : "111");
        tap(app, s.findViewById(R.id.svc_action_button), "code error", () -> codeField.getError() != null);
        assertEquals(StringUtil.getString(R.string.cvw_invalid_code_title), codeField.getError().toString());

        // The real code is then entered on the same view, which leads to the PIN view.
        enterCode(app, s, code);
        type(s, R.id.pin_code_field, "123");
        // A three-digit PIN gets the length error on the PIN field, and no session key is stored.
        app.click(s.findViewById(R.id.pin_action_button));
        assertEquals(StringUtil.getString(R.string.lw_invalid_pin_length),
                ((EditText) s.findViewById(R.id.pin_code_field)).getError().toString());
        assertNull(ApplicationSettings.getSessionKey(context));
    }

    @Test
    public void signUpWithEmail() {
        AppDriver app = new AppDriver();
        Activity s = openLogin(app);
        EditText contact = s.findViewById(R.id.sim_phone_email_field);
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so variation flags such as an
        // e-mail variation do not affect the check for a text keyboard.
        assertEquals(InputType.TYPE_CLASS_TEXT, contact.getInputType() & InputType.TYPE_MASK_CLASS); // a keyboard for the address
        enterContact(app, s, "new.rider@example.com");
        type(s, R.id.svc_code_field, app.server.lastCode("new.rider@example.com"));
        // A new address leads from the code view to the two-field new PIN view, so the test waits
        // for the confirm field rather than the sign-in PIN view.
        tap(app, s.findViewById(R.id.svc_action_button), "new PIN view", () -> s.findViewById(R.id.pin_code_field_confirm).isShown());
        type(s, R.id.pin_code_field, "2468");
        type(s, R.id.pin_code_field_confirm, "2468");
        tap(app, s.findViewById(R.id.pin_action_button), "fares", () -> app.current() instanceof IFSelectFareActivity);

        // The account is found by its e-mail. Its PIN must be the one typed twice, and its id must
        // be the stored parker id.
        Account account = app.server.accountByEmail("new.rider@example.com");
        assertNotNull(account);
        assertEquals("2468", account.pin);
        assertEquals(account.id, ApplicationSettings.getParkerId(context));
        assertNotNull(ApplicationSettings.getSessionKey(context));
    }

    /** Sam (1002) has no card on file, so the server lets the reset through. */
    @Test
    public void forgottenPinIsResetThroughTheBypass() {
        AppDriver app = new AppDriver();
        Activity s = openLogin(app);
        enterContact(app, s, "7045550102");
        enterCode(app, s, app.server.lastCode("7045550102"));
        // For account 1002 the reset button goes straight to the new PIN view.
        tap(app, s.findViewById(R.id.pin_reset_button), "new PIN view", () -> s.findViewById(R.id.pin_code_field_confirm).isShown());
        newPin(app, s, "8642");

        assertEquals("8642", app.server.account("1002").pin);
        assertEquals("8642", ApplicationSettings.getUserPin(context));
        assertNotNull(ApplicationSettings.getSessionKey(context));
    }

    /** Riley (1001) has a Visa on file: the reset goes through re-entering that card. */
    @Test
    public void forgottenPinIsResetWithTheCardOnFile() {
        AppDriver app = new AppDriver();
        Activity s = openLogin(app);
        enterContact(app, s, "7045550101");
        enterCode(app, s, app.server.lastCode("7045550101"));
        // For account 1001 the same button opens the card update screen instead.
        Activity card = tap(app, s.findViewById(R.id.pin_reset_button), "card screen", () -> app.current() instanceof IFCardUpdateActivity);
        // Idling the main looper for two seconds makes the notice appear before its OK button is
        // searched for. Tapping OK then reveals the reset text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the screen's notice comes after a pause
        tap(app, view(card, StringUtil.getString(R.string.ok)), "card tail", () -> card.findViewById(R.id.pinResetText).isShown());
        assertEquals(StringUtil.getString(R.string.cau_pinreset_text, "1111"), ((TextView) card.findViewById(R.id.pinResetText)).getText().toString());
        type(card, R.id.cardNumberTextBox, "4111111111111111");
        ((Spinner) card.findViewById(R.id.monthSpinner)).setSelection(11);
        Spinner year = card.findViewById(R.id.yearSpinner);
        for (int i = 0; i < year.getCount(); i++) if ("2030".equals(year.getItemAtPosition(i).toString())) year.setSelection(i);
        type(card, R.id.cvvTextBox, "123");
        type(card, R.id.zipCodeTextBox, "28202");
        // Submitting the card returns to the new PIN view on the original login activity s, where
        // newPin finishes the reset.
        tap(app, card.findViewById(R.id.info_first_bottom_bar_button), "new PIN view", () -> s.findViewById(R.id.pin_code_field_confirm).isShown());
        newPin(app, s, "8642");

        assertEquals("8642", app.server.account("1001").pin);
    }

    /**
     * Each start clears the session key; the first screen's resume signs in with the stored PIN.
     * Bound to another device the server answers 460/856 and the rider moves the account here; a
     * PIN changed elsewhere signs the rider out.
     */
    @Test
    public void storedPinSignsInAgainOnResumeUntilThePinChangesElsewhere() {
        AppDriver app = new AppDriver();
        AppDriver.riley();
        Account riley = app.server.account("1001");
        // With the account bound to another device, launch shows the app-lock switch message
        // formatted with 2. Tapping OK moves the account here, after which the server's device is
        // this installation id and deviceChangesAllowed reads 1.
        riley.device = "another-phone";
        Activity screen = app.launch();
        assertTrue(app.screenTexts().contains(StringUtil.getString(R.string.transit_lw_app_lock_switch_message, 2)));
        tap(app, view(screen, StringUtil.getString(R.string.ok)), "session", () -> ApplicationSettings.getSessionKey(context) != null);
        assertEquals(ViewUtils.getInstallationId(), riley.device);
        assertEquals(1, riley.deviceChangesAllowed);

        // After the PIN changes on the server, the next launch leaves no session key and shows the
        // pin-changed message. OK then leads to the landing page with the parker id and PIN
        // cleared.
        riley.pin = "5678";
        screen = app.launch();
        assertNull(ApplicationSettings.getSessionKey(context));
        assertTrue(app.screenTexts().contains(StringUtil.getString(R.string.lw_error_pin_changed)));
        tap(app, view(screen, StringUtil.getString(R.string.ok)), "landing page", () -> app.current() instanceof LandingPageActivity);
        assertNull(ApplicationSettings.getParkerId(context));
        assertNull(ApplicationSettings.getUserPin(context));
    }

    /**
     * The regional build (BuildConfig.IS_REGIONAL, a compile-time constant) opens the operator
     * picker from the landing page with this intent; the picker itself does not depend on it.
     */
    @Test
    public void chosenOperatorIsStoredAndItsSettingsLoaded() {
        AppDriver app = new AppDriver();
        AppDriver.riley();
        Intent intent = new Intent(context, IFOperatorSelectorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity picker = app.open(intent);
        assertTrue(app.screenTexts().containsAll(Arrays.asList("B", "Branford Transit", "H", "Harbor Parking")));
        ListView list = picker.findViewById(R.id.opList);
        int harbor = 0;
        while (!AppDriver.texts(list.getAdapter().getView(harbor, null, list)).contains("Harbor Parking")) harbor++;
        list.performItemClick(null, harbor, harbor);
        // The click is followed by until because the fare screen opens only after the choice is
        // handled. The stored operator id, name and help number must then belong to that operator.
        until(app, "fares", () -> app.current() instanceof IFSelectFareActivity);

        assertEquals(211, ApplicationSettings.getOperatorId(context));
        assertEquals("Harbor Parking", ApplicationSettings.getSelectedOperator(context).getName());
        assertEquals("+15555550200", IFToolBox.getOperatorSettings(context).getHelpnumber());
    }

    @Test
    public void signOutForgetsTheRiderAndRestarts() {
        AppDriver app = new AppDriver();
        AppDriver.riley();
        Intent intent = new Intent(context, IFSelectFareActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        app.open(intent);
        // The splash screen has not been opened before the logout, so its appearance afterwards
        // shows that sign-out restarted the app from splash.
        assertFalse(app.hasOpened(SplashActivity.class));
        Activity landing = app.menu(StringUtil.getString(R.string.info_first_side_menu_logout));

        assertTrue(app.hasOpened(SplashActivity.class));
        assertTrue(landing instanceof LandingPageActivity);
        // Sign-out clears the parker id, session key, verification key and PIN from settings.
        assertNull(ApplicationSettings.getParkerId(context));
        assertNull(ApplicationSettings.getSessionKey(context));
        assertNull(ApplicationSettings.getVerificationKey(context));
        assertNull(ApplicationSettings.getUserPin(context));
    }

    /** Launches with the terms accepted and taps the landing page's Login button. */
    private Activity openLogin(AppDriver app) {
        // Marks the terms as accepted so that launch lands on LandingPageActivity. The wait checks
        // that the contact field both exists and is shown, since findViewById returns null before
        // the login view is present.
        ApplicationSettings.setTermsAccepted(context, true);
        Activity landing = app.launch();
        assertTrue(landing instanceof LandingPageActivity);
        return tap(app, landing.findViewById(R.id.loginButton), "sign-in view",
                () -> landing.findViewById(R.id.sim_phone_email_field) != null && landing.findViewById(R.id.sim_phone_email_field).isShown());
    }

    /** Types the phone number or e-mail address and has a code sent (by text for a phone). */
    private static void enterContact(AppDriver app, Activity s, String contact) {
        type(s, R.id.sim_phone_email_field, contact);
        View next = s.findViewById(R.id.sim_action_button);
        // A contact without "@" is handled as a phone number and passes through an extra view
        // whose text button sends the code. An address goes straight to the code view.
        if (!contact.contains("@")) {
            tap(app, next, "phone view", () -> s.findViewById(R.id.spm_text_button).isShown());
            next = s.findViewById(R.id.spm_text_button);
        }
        tap(app, next, "code view", () -> s.findViewById(R.id.svc_code_field).isShown());
    }

    /** Enters the verification code of an existing account and waits for the PIN view. */
    private static void enterCode(AppDriver app, Activity s, String code) {
        type(s, R.id.svc_code_field, code);
        tap(app, s.findViewById(R.id.svc_action_button), "PIN view", () -> s.findViewById(R.id.pin_code_field).isShown());
    }

    /** Types a new PIN twice in the PIN view and waits for the fare screen. */
    private static void newPin(AppDriver app, Activity s, String pin) {
        type(s, R.id.pin_code_field, pin);
        type(s, R.id.pin_code_field_confirm, pin);
        tap(app, s.findViewById(R.id.pin_action_button), "fares", () -> app.current() instanceof IFSelectFareActivity);
    }

    private static void type(Activity s, int id, String text) {
        ((EditText) s.findViewById(id)).setText(text);
    }

    /** Clicks and lets the app run until the condition holds. */
    private static Activity tap(AppDriver app, View view, String what, BooleanSupplier done) {
        view.performClick();
        return until(app, what, done);
    }

    /** Lets the app run (the login views' calls run on plain threads) until the condition holds. */
    private static Activity until(AppDriver app, String what, BooleanSupplier done) {
        // The deadline is wall-clock time, 20000 ms from entry. One settle runs before the first
        // check, so a condition already met returns at once. On timeout the error lists the
        // screen's texts for diagnosis.
        long end = System.currentTimeMillis() + 20000;
        Activity screen = app.settle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what + "; the screen shows " + app.screenTexts());
            screen = app.settle();
        }
        // Returns the activity from the last settle, taken when the condition first held.
        return screen;
    }

    /** The shown view with this text (an in-window dialogue's button, say) on the screen. */
    private static View view(Activity screen, String text) {
        // Searches from the window's decor view, so views outside the activity's content, such as
        // the buttons of an in-window dialog, are found too.
        View found = find(screen.getWindow().getDecorView(), text);
        assertNotNull("no " + text, found);
        return found;
    }

    private static View find(View v, String text) {
        // A view that is not shown is skipped together with its whole subtree. Text matching
        // ignores case and surrounding spaces, so "OK" finds a button reading " ok ".
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString().trim())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // The search is depth-first over children in order, and the first match wins.
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}

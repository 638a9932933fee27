/*
 * Robolectric tests that drive the Help screen and the side menu against the stub server. Each
 * test first calls help(), which accepts the terms, launches, signs in the seed rider and opens
 * Help, then taps one entry and checks the screen, intent or dialogue that results. Web pages are
 * checked two ways: by the URL the WebView shadow last loaded, and by fetching that URL from the
 * stub server. A wrong path and a wrong page therefore both fail. Every test depends on help()
 * running before its first tap, because the menu links and operator pages come from the settings
 * loaded at launch.
 */
package com.branevia.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.branevia.mobile.activities.IFFAQActivity;
import com.branevia.mobile.activities.IFHelpActivity;
import com.branevia.mobile.activities.IFPrivacyActivity;
import com.branevia.mobile.activities.IFSendBugActivity;
import com.branevia.mobile.activities.IFTermsActivity;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.activities.IFTwitterFeedActivity;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help, FAQ, support call, bug report, terms and privacy, Twitter feed, menu links. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /**
     * Robolectric's application context; settings written through it are read by the app during
     * the same test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppDriver app = new AppDriver();

    /** Starts the app past the terms (operator settings and menu links loaded), puts the seed
     * rider on file and opens Help from its own intent, as the side menu builds it. */
    private Activity help() {
        // Written before app.launch() so this start goes past the terms screen; setting it after
        // the launch would come too late.
        ApplicationSettings.setTermsAccepted(context, true);
        app.launch();
        AppDriver.riley();
        // the start's parker-status check records that this rider has an e-mail on file
        ApplicationSettings.setHasEmailAddress(context, true);
        // Help is opened from its intent, not through the side menu, so each test starts on Help
        // whatever landing page the launch chose.
        return app.open(new Intent(context, IFHelpActivity.class));
    }

    /** The page the stub server serves at this address. */
    private static String fetch(String url) throws Exception {
        // try-with-resources closes the stream even if the read throws; readAllBytes (Java 9+)
        // reads the whole page into memory.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * webView is a view id. The cast fails if that id is not a WebView. The shadow's last loaded
     * URL reflects loadUrl calls only, which is why the Twitter test reads getLastLoadData
     * instead.
     */
    private static String loadedUrl(Activity screen, int webView) {
        return shadowOf((WebView) screen.findViewById(webView)).getLastLoadedUrl();
    }

    @Test
    public void faqLoadsTheOperatorsFaqPage() throws Exception {
        help();
        // IFToolBox.getString takes a string key, unlike StringUtil.getString, which takes a
        // resource id; the Help entries are found by key.
        Activity faq = app.click(app.withText(IFToolBox.getString("ha_faq")));

        assertTrue(faq instanceof IFFAQActivity);
        String url = loadedUrl(faq, R.id.faqWebView);
        // The expected URL is the stub server's base URL plus "pages/faq", so the app must have
        // taken the address from the settings the stub served.
        assertEquals(app.server.baseUrl() + "pages/faq", url);
        // Fetching the same URL proves the stub really serves the FAQ there, not just that some
        // URL was loaded.
        assertTrue(fetch(url).contains("Frequently asked questions"));
    }

    @Test
    public void callUsDialsTheOperatorsHelpNumber() {
        help();
        // Dialling leaves the app, so tap returns the intent that was fired rather than a new
        // screen.
        Intent dial = app.tap(app.withText(IFToolBox.getString("ha_call_us")));

        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15555550100", dial.getDataString());
    }

    @Test
    public void bugReportSendsTheCommentWithTheZippedLogs() throws Exception {
        help();
        Activity screen = app.click(app.withText(IFToolBox.getString("ha_bug_report")));
        assertTrue(screen instanceof IFSendBugActivity);
        Button send = screen.findViewById(R.id.info_first_bottom_bar_button);
        EditText comment = screen.findViewById(R.id.commentsText);

        // Text made only of spaces counts as empty: the send button stays unclickable until the
        // comment has non-blank text.
        comment.setText("   ");
        assertFalse(send.isClickable());
        comment.setText("The QR code does not show");
        assertTrue(send.isClickable());
        app.click(send);
        // The upload finishes asynchronously, so the test waits until the stub has recorded
        // exactly one report before reading it.
        AppDriver.await("the report", () -> app.server.bugReports().size() == 1);

        StubServer.BugReport report = app.server.bugReports().get(0);
        // 1001 is the seed rider's account id.
        assertEquals("1001", report.fields.get("id"));
        // The rider's text comes first, then a blank line, then the phone details the app appends.
        assertTrue(report.fields.get("comment").startsWith("The QR code does not show\n\nPhone Details:"));
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(report.file));
        // The attachment must be a zip whose first entry is a .log file. An empty archive gives a
        // null entry here and fails the test.
        assertTrue(zip.getNextEntry().getName().endsWith(".log"));
        // Settling lets the success dialogue appear before its text is looked for.
        app.settle();
        assertTrue(app.screenTexts().contains(StringUtil.getString(R.string.sm_send_report_success_message)));
        shadowOf(screen).setIsTaskRoot(false); // Help and the screens under it are in its task
        app.click(app.withText(StringUtil.getString(R.string.ok)));
        // Pressing OK on the success dialogue finishes the bug-report screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void termsAndPrivacyLoadTheOperatorsPages() throws Exception {
        help();
        // menuTap opens the side menu and taps the entry with this exact title.
        app.menuTap(StringUtil.getString(R.string.info_first_side_menu_terms));
        Activity terms = app.settle();
        assertTrue(terms instanceof IFTermsActivity);
        String termsUrl = loadedUrl(terms, R.id.if_terms_view);
        assertEquals(app.server.baseUrl() + "pages/terms", termsUrl);
        // Terms is finished and settled first, so the next menu tap is made from Help rather than
        // from the terms screen.
        terms.finish();
        app.settle();

        app.menuTap(StringUtil.getString(R.string.info_first_side_menu_privacy));
        Activity privacy = app.settle();
        assertTrue(privacy instanceof IFPrivacyActivity);
        String privacyUrl = loadedUrl(privacy, R.id.termsWebView);
        assertEquals(app.server.baseUrl() + "pages/privacy", privacyUrl);
        // Both fetches run at the end, each checking its page carries its own heading word.
        assertTrue(fetch(termsUrl).contains("Terms"));
        assertTrue(fetch(privacyUrl).contains("Privacy"));
    }

    @Test
    public void twitterLinkOpensTheFeedWithTheOperatorsHandle() {
        help();
        // The Twitter entry is a menu link from the operator settings, so it is matched by literal
        // text, not by a resource string.
        app.menuTap("Twitter");
        Activity feed = app.settle();

        assertTrue(feed instanceof IFTwitterFeedActivity);
        assertTrue(app.screenTexts().contains("Twitter - BraneviaTransit"));
        // The feed is loaded from an HTML string, not from a URL, so its content is read with
        // getLastLoadData and checked for the handle in the link and the embed text.
        String page = shadowOf((WebView) feed.findViewById(R.id.webView)).getLastLoadData().data;
        assertTrue(page.contains("href=\"https://twitter.com/BraneviaTransit\""));
        assertTrue(page.contains("Tweets by BraneviaTransit"));
        // The bottom-bar button leaves the app with a view intent for the profile page.
        Intent view = app.tap(feed.findViewById(R.id.info_first_bottom_bar_button));
        assertEquals("https://twitter.com/BraneviaTransit", view.getDataString());
    }

    @Test
    public void menuLinksOpenTheirPageOrTheStorePage() {
        help();
        // A link to a web page fires a VIEW intent at the stub server's page URL; because that
        // leaves the app, menuTap returns the intent rather than a screen.
        Intent link = app.menuTap("Lost and found");
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(app.server.baseUrl() + "pages/lost-and-found", link.getDataString());

        // Settling between taps lets the first link's handling finish before the menu is used
        // again.
        app.settle();
        // A link to another app opens that app's store page instead of a web page.
        Intent store = app.menuTap("Branevia Parking");
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.branevia.parking", store.getDataString());
    }
}

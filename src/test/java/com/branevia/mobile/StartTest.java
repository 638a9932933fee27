/*
 * Starts the app through AppDriver and checks what the first run reaches. With the stub server
 * reachable, the operator settings load and the landing page opens. Without an active network, the
 * splash screen shows the no-internet dialog. On a first launch the terms page appears, and Accept
 * works only after its disclosure is dismissed and the page has finished loading. The loaded
 * settings are checked through their terms URL, which points back at the stub server's base URL.
 */
package com.branevia.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.Button;

import com.branevia.mobile.activities.IFTermsActivity;
import com.branevia.mobile.activities.LandingPageActivity;
import com.branevia.mobile.activities.SplashActivity;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.ApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch and load the operator's configuration, and accept the terms on first run. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchLoadsTheOperatorAndOpensTheLandingPage() {
        AppDriver app = new AppDriver();
        app.launch();

        Context context = RuntimeEnvironment.getApplication();
        assertTrue(app.hasOpened(LandingPageActivity.class));
        assertEquals(app.server.baseUrl() + "pages/terms", IFToolBox.getOperatorSettings(context).getTermsURL());
        assertEquals("Terms of use", StringUtil.getString(R.string.tc_title));
    }

    @Test
    public void launchWithoutNetworkShowsTheNoInternetDialog() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info on the shadow ConnectivityManager before launch makes
        // the app see no connection. It then stays on SplashActivity with the no-internet title on
        // screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppDriver app = new AppDriver();

        Activity screen = app.launch();

        assertTrue(screen instanceof SplashActivity);
        assertTrue(app.screenTexts().contains(context.getString(R.string.if_no_internet_title)));
    }

    @Test
    public void acceptingTheTermsReturnsToTheLandingPage() {
        AppDriver app = new AppDriver();
        Activity terms = app.launch();
        // Without stored acceptance, the first launch ends on the terms screen, whose web view
        // loads the terms page from the stub server.
        assertTrue(terms instanceof IFTermsActivity);
        WebView page = terms.findViewById(R.id.if_terms_view);
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals(app.server.baseUrl() + "pages/terms", url);

        AlertDialog disclosure = (AlertDialog) ShadowDialog.getLatestDialog();
        // The disclosure dialog is dismissed with its positive button. Even then Accept stays
        // unclickable until the web view client reports that the page has finished, which the test
        // triggers by hand.
        disclosure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Button accept = terms.findViewById(R.id.info_first_bottom_bar_button);
        assertFalse(accept.isClickable());
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        // Accepting returns to the landing page and stores the acceptance in settings.
        Activity landing = app.click(accept);

        assertEquals(LandingPageActivity.class, landing.getClass());
        assertTrue(ApplicationSettings.getTermsAccepted(landing));
    }
}

/*
 * Checks that StringUtil.getString prefers text stored through
 * ApplicationSettings.setServerStrings and falls back to the app's bundled resource when the
 * stored JSON has no entry for that string.
 */
package com.branevia.mobile;

import android.content.Context;

import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.ApplicationSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The rule every screen's text rests on: the server's strings win over the bundled ones. */
@RunWith(RobolectricTestRunner.class)
public class StringUtilTest {

    @Before
    public void setUp() {
        AppDriver.freshProcess();
    }

    @Test
    public void serverStringWinsAndBundledStringFillsTheGaps() {
        Context context = RuntimeEnvironment.getApplication();
        // Only ok is given a server text, so cancel must come from the resources; the test expects
        // the JSON key to be the resource name.
        ApplicationSettings.setServerStrings(context, "{\"ok\":\"Got it\"}");

        assertEquals("Got it", StringUtil.getString(R.string.ok));
        assertEquals(context.getString(R.string.cancel), StringUtil.getString(R.string.cancel));
    }
}

package com.branevia.mobile;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): starts the stub server, opens the app from SplashActivity under
 * Robolectric, lets it run until it waits for the user, and prints the screen and its texts.
 * Not part of the test run (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AppDriver app = new AppDriver();
        Activity screen = app.launch();
        System.out.println("=== Screen reached: " + screen.getClass().getSimpleName());
        for (String text : app.screenTexts()) {
            System.out.println("    " + text);
        }
    }
}

/*
 * Starts a PIN reset, flagged by whether the user triggered it.
 */
package com.branevia.mobile.interfaces;

public interface PinResetEventReceiver {

    void initiatePinReset(boolean isUserTriggered);
}

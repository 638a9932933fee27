/*
 * Contract for objects that send a named event with a Bundle of parameters.
 */
package com.branevia.mobile.interfaces;

import android.os.Bundle;

public interface FirebaseEventSender {

    void sendEvent(String event, Bundle data);
}

/*
 * Callbacks for a view entering and exiting.
 */
package com.branevia.mobile.interfaces;

public interface LoginEventReceiver {
    void viewDidEnter();
    void viewDidExit();
}

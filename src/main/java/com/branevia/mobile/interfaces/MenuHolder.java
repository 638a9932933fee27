/*
 * Supplies the click listener for a menu header.
 */
package com.branevia.mobile.interfaces;

import android.view.View;

public interface MenuHolder {
    View.OnClickListener getHeaderClickListener();
}

/*
 * Receives the GMRoute that a route picker reports as selected.
 */
package com.branevia.mobile.interfaces;

import com.branevia.mobile.models.GMRoute;

public interface GanttRoutePickerReceiver {

    void routeSelected(GMRoute route);
}

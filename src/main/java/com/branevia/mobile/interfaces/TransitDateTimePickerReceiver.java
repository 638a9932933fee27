/*
 * Receives route time settings from a date-time picker, or its cancellation.
 */
package com.branevia.mobile.interfaces;

import com.branevia.mobile.transit.utils.RouteTimeSettings;

public interface TransitDateTimePickerReceiver {

    void dateTimeSettingsReceived(RouteTimeSettings settings);

    void dateTimePickerCanceled();
}

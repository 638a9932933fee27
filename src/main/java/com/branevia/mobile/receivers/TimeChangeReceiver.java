/*
 * Detects a wall-clock change by comparing the gap between wall time and boot-elapsed time with
 * the gap saved on the previous broadcast, and resets Parker's state when the gap moved by more
 * than 30000 ms; the new gap is saved every time.
 */
package com.branevia.mobile.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.Parker;

import java.util.Date;

public class TimeChangeReceiver extends BroadcastReceiver {

    public static final String TAG = "TimeChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Elapsed realtime ignores clock changes, so setting the clock forward by 60000 ms raises
        // this gap by 60000.
        long currentClockDiff = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        long diff = Math.abs(currentClockDiff - ApplicationSettings.getLastClockDifference(context));

        //30000 ms
        if (diff > 30000) {
            PLog.e(TAG, "Time Changed by " + diff);
            PLog.e(TAG, "New clock says it's " + new Date().toString());
            onTimeChange(diff);
        }
        ApplicationSettings.setLastClockDifference(context, currentClockDiff);
    }

    private void onTimeChange(long diff) {
        Parker.invalidate();
        Parker.setInactiveSessionCount(0);
        Parker.setActiveSessionCount(0);
    }


}

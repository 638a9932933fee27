package com.branevia.mobile.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.branevia.mobile.activities.IFActivity;
import com.branevia.mobile.utils.PLog;

/**
 * Listens for CONNECTIVITY_ACTION and hands the device's new online state to
 * IFActivity.setNetworkState, which shows or hides the offline notice in the title bar.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
            return;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean connected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        PLog.i("ConnectivityChangeReceiver", "Network connected: " + connected);
        IFActivity.setNetworkState(connected);
    }
}

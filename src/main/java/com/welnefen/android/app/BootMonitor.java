package com.welnefen.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * A BroadcastReceiver that starts EPTScannerServer when notified by the system.
 */
public class BootMonitor extends BroadcastReceiver {
    private static final String TAG = "EPT-Server";

    @Override
    public void onReceive(Context aContext, Intent aIntent) {
        // Any failure to start the service is logged and swallowed, so receiving the broadcast
        // never crashes the app.
        try {
            Intent intent = new Intent(aContext, EPTScannerServer.class);
            aContext.startService(intent);
        } catch (Exception e) {
            Log.w(TAG, "Could not start the service", e);
        }
    }
}

/*
 * Receives a broadcast and starts the EPTScannerServer service, passing the broadcast's data URI
 * as the SCANNED_PATH string extra.
 */
package com.welnefen.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SDCardMonitor extends BroadcastReceiver
{
	private static final String TAG = "EPT-Server";
	
	@Override
	public void onReceive(Context aContext, Intent aIntent)
	{
		// An intent without data makes getData() return null; the resulting exception is caught
		// and ignored, so no service is started.
		try{
			Log.d(TAG,"SDCardMonitor: "+aIntent.getData().toString());
			Intent lIntent = new Intent(aContext, EPTScannerServer.class);
			lIntent.putExtra("SCANNED_PATH", aIntent.getData().toString());
			aContext.startService(lIntent);
		}catch (Exception e) {
			// Do nothing
		}
	}
}

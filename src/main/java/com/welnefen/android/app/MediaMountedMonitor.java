/*
 * Turns a storage broadcast into a start of EPTScannerServer, passing the intent data's path as
 * MOUNTED_PATH. An intent without data throws inside the try and is ignored.
 */
package com.welnefen.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class MediaMountedMonitor extends BroadcastReceiver{
	private static final String TAG = "EPT-Server";
	@Override
	public void onReceive(Context aContext, Intent aIntent) {
		try
		{
			Log.d(TAG, "MediaMountedMonitor: " + aIntent.getData().toString());
			Intent i = new Intent(aContext, EPTScannerServer.class);

			String intentData = aIntent.getData().toString();
			Uri uri = Uri.parse(intentData);
			String path = uri.getPath();

			i.putExtra("MOUNTED_PATH", path);

			aContext.startService(i);
		}
		catch (Exception e)
		{

		}
	}


}

package com.cydefen.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the log commands sent to the app's callback scheme and opens LogCommandActivity on them.
 */
public class LogCommandReceiver extends BroadcastReceiver {
	private static final String TAG = "tango.sdk.LogCommandReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "onReceive(" + intent + ")");
		Intent activity = new Intent(context, LogCommandActivity.class);
		activity.setData(intent.getData());
		activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(activity);
	}
}

package com.dalsavia.games.social.gcmclient;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * 
 * GCMReceiver is registered in the manifest to enable communication with GCM
 * platform. It names GCMService as the service that handles the intents.
 * 
 */
public class GCMReceiver extends GCMBroadcastReceiver {

	/**
	 * The GCM library starts the intent service named here, so it must match GCMService's full
	 * class name.
	 */
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		
		return "com.dalsavia.games.social.gcmclient.GCMService";		
	}

}

package com.dalsavia.games.social.gcmclient;

import android.content.Context;
import android.content.Intent;

/**
 * 
 * Client app has to implement this interface and set it on
 * GCM.gcmMessageListener. If this is not set, message is dropped.
 * 
 */

public interface GCMMessageListener {

	public void onMessageReceived(Context context, Intent intent);
	
	/**
	 * total is the count of messages the server deleted.
	 */
	public void onMessageDeleted(Context context, int total);
	
	public void onError(Context context, GCMError errorCode);
	
}

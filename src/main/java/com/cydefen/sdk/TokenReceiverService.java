/*
 * Bound service that receives Messenger messages: what 1 with a "uri" string in its data bundle is
 * passed to the session's acceptURI, a message without that key is logged and dropped, and other
 * codes go to Handler's default handling.
 */
package com.cydefen.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

public class TokenReceiverService extends Service {

	private final static String TAG = "tango.sdk.TokenReceiverService";
	private static final int MSG_ACCEPT_TOKEN = 1;

	/**
	 * The Handler is built without a Looper argument, so it uses the looper of the thread that
	 * creates the service.
	 */
	final Messenger m_messenger = new Messenger(new IncomingHandler());

	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.v(TAG, "handleMessage: " + msg);
			switch(msg.what) {
				case MSG_ACCEPT_TOKEN:
					Log.v(TAG, "MSG_ACCEPT_TOKEN");
					String uri = msg.getData().getString("uri");
					if(uri == null) {
						Log.e(TAG, "MSG_ACCEPT_TOKEN: no 'uri' key in the message");
						return;
					}
					SessionFactory.getSession().acceptURI(uri);
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "onBind("+intent+")");
		return m_messenger.getBinder();
	}
}

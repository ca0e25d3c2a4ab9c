package com.dalsavia.games.social.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Connectivity checks made before talking to the backend.
 */
public class NetConnection {

	/** The backend's http host; any answer from it counts as reachable. */
	private static final String PING_URL = "http://prod-web.mbiux.com/";
	private static final int PING_TIMEOUT_MS = 5000;

	/**
	 * True when the device has a connected active network.
	 */
	public static boolean haveNetworkConnection(Context ctx) {
		ConnectivityManager connectivity = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True when the backend host answers an http request, whatever the status.
	 */
	public static boolean testPing() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(PING_URL).openConnection();
			connection.setConnectTimeout(PING_TIMEOUT_MS);
			connection.setReadTimeout(PING_TIMEOUT_MS);
			connection.getResponseCode();
			connection.disconnect();
			return true;
		} catch (IOException e) {
			Logger.logd("NETCONNECTION", "ping failed " + e);
			return false;
		}
	}
}

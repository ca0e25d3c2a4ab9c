/*
 * Stand-in for Google Play services' client callbacks (a sign-in service): how a client tells its
 * owner that it connected, lost its connection or failed to connect.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

	interface ConnectionCallbacks {

		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	interface OnConnectionFailedListener {

		void onConnectionFailed(ConnectionResult result);
	}
}

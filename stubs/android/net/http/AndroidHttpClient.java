/*
 * Stand-in for Android's legacy android.net.http.AndroidHttpClient (not in android-all 15): an
 * Apache HttpClient that is released with close(). NetworkHandler only tests for it and closes it.
 */
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;

public final class AndroidHttpClient extends DefaultHttpClient {

	/** Releases the client's connections. */
	public void close() {
		getConnectionManager().shutdown();
	}
}

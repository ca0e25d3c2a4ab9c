/*
 * Checks that push broadcasts addressed to the app reach the GCM handling code and the static
 * listener in GCM.gcmMessageListener. Before each test a listener is installed that turns every
 * callback into a string in heard, and after each test it is cleared. Delivery is asynchronous, so
 * each test polls with Device.await until the expected entries appear before asserting. A RECEIVE
 * broadcast carrying message extras must produce exactly one notification that opens zenmevel,
 * while deleted-message and REGISTRATION error broadcasts must reach the listener in the order
 * they were sent.
 */
package com.dalsavia.games.social.gcmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.tms.zenmevel.zenmevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class GCMServiceTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Synchronized because the callbacks append to it while the test thread polls its size and
	 * contents inside Device.await.
	 */
	private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void listen() {
		// The listener is a static field, so it is set before each test and nulled in unlisten;
		// otherwise one test's recorder would keep collecting callbacks from the next test.
		GCM.gcmMessageListener = new GCMMessageListener() {
			public void onMessageReceived(Context context, Intent intent) { heard.add("message " + intent.getStringExtra("tittle")); }
			public void onMessageDeleted(Context context, int total) { heard.add("deleted " + total); }
			// A null error code is recorded as "error null", which the second test expects for a
			// registration error name that toGCMError does not map.
			public void onError(Context context, GCMError errorCode) { heard.add("error " + (errorCode == null ? null : errorCode.name())); }
		};
	}

	@After
	public void unlisten() {
		GCM.gcmMessageListener = null;
	}

	/** What the push service broadcasts to the app, as GCMRegistrar's stand-in answers a registration. */
	private void push(String action, String... extras) {
		// Setting both the package and the category to the app's package name sends the broadcast
		// only to this app's receivers.
		Intent intent = new Intent(action).setPackage(ctx.getPackageName()).addCategory(ctx.getPackageName());
		// Extras come as key/value pairs, so an odd count would read past the end of the array at
		// i + 1.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		ctx.sendBroadcast(intent);
	}

	@Test
	public void pushReachesGcmHandlerAndTheListener() throws Exception {
		NotificationManager notifications = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		push("com.google.android.c2dm.intent.RECEIVE", "type", "broadcast", "uri", "shiva", "tittle", "Shiva",
				"username", "New levels are out");
		// Both conditions must hold together, because the listener and the notification can be
		// reached at different moments.
		assertTrue(Device.await(() -> heard.contains("message Shiva")
				&& shadowOf(notifications).getAllNotifications().size() == 1));
		Notification posted = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("New levels are out", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's pending intent must target the zenmevel activity class.
		assertEquals(zenmevel.class.getName(),
				shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void deletedMessagesAndErrorsReachTheListener() throws Exception {
		// Four broadcasts produce four listener entries: "total_deleted" arrives as the string "3"
		// and is reported as the int 3.
		push("com.google.android.c2dm.intent.RECEIVE", "message_type", "deleted_messages", "total_deleted", "3");
		push("com.google.android.c2dm.intent.REGISTRATION", "error", "ACCOUNT_MISSING");
		push("com.google.android.c2dm.intent.REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
		push("com.google.android.c2dm.intent.REGISTRATION", "error", "TOO_MANY_REGISTRATIONS");
		assertTrue(Device.await(() -> heard.size() == 4));
		// Error names gain the ERROR_ prefix, while TOO_MANY_REGISTRATIONS has no matching
		// GCMError and arrives as null.
		assertEquals("[deleted 3, error ERROR_ACCOUNT_MISSING, error ERROR_SERVICE_NOT_AVAILABLE, error null]", heard.toString());

		// toGCMError also accepts the full enum constant name.
		assertEquals(GCMError.ERROR_INVALID_SENDER, GCMError.toGCMError("ERROR_INVALID_SENDER"));
	}
}

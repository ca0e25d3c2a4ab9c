/*
 * Checks the SDK Session held by SessionFactory. The application's onCreate initializes it, and a
 * later init on the same session returns true without taking the new event handler. A token URI
 * then authenticates the session, a sync request without a delivery thread times out, and uninit
 * resets both flags.
 */
package com.tms.zenmevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cydefen.sdk.ErrorCode;
import com.cydefen.sdk.Event;
import com.cydefen.sdk.EventHandler;
import com.cydefen.sdk.Response;
import com.cydefen.sdk.Session;
import com.cydefen.sdk.SessionFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class ShivaTimeBenderTest {

	@After
	public void idle() throws Exception {
		Device.idle();
	}

	@Test
	public void onCreateStartsTheSessionForNative() throws Exception {
		Session session = SessionFactory.getSession();
		// The session is shared and may already be initialized by the application's launch, so it
		// is reset first.
		session.uninit();
		assertFalse(session.isInitialized());
		RuntimeEnvironment.getApplication().onCreate();
		assertTrue(session.isInitialized());

		// A second init is ignored: the event handler it brings is not taken.
		final List<Event> events = new ArrayList<Event>();
		Activity activity = Robolectric.buildActivity(zenmevel.class).setup().get();
		assertTrue(session.init(activity, "other", "other", new EventHandler() {
			@Override
			public void handleEvent(Event event) {
				events.add(event);
			}
		}));
		session.acceptURI("YOUR_TANGO_APP_ID://sdk?token=t1");
		// Lets main-looper work run, so any event meant for the handler would have arrived before
		// the check.
		ShadowLooper.idleMainLooper();
		assertTrue(events.isEmpty());
		assertTrue(session.isAuthenticated());

		// Without the session's delivery thread a Sync request ends in a timeout Response.
		Response response = session.getMyProfileSync(activity, 1);
		assertEquals(ErrorCode.TANGO_SDK_SYNC_TIMEOUT.getValue(), response.getErrorCode().intValue());

		session.uninit();
		assertFalse(session.isInitialized() || session.isAuthenticated());
	}
}

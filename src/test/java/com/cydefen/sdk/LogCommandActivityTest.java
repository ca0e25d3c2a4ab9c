package com.cydefen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prisatro.util.Log;
import com.tms.zenmevel.zenmevel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LogCommandActivityTest {
	private final Session session = SessionFactory.getSession();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void initForNative() {
		// The session from SessionFactory may still hold an earlier test's setup, so it is torn
		// down first.
		session.uninit();
		session.initForNative(app, zenmevel.class, "ShivaTimeBender", SessionTest.SCHEME);
	}

	@After
	public void uninit() {
		session.uninit();
		Log.setUseTangoLogs(false);
	}

	private LogCommandActivity open(String action) {
		Intent intent = new Intent(app, LogCommandActivity.class).setData(Uri.parse(SessionTest.SCHEME + "://log?action=" + action));
		return Robolectric.buildActivity(LogCommandActivity.class, intent).setup().get();
	}

	private String prompt(LogCommandActivity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
	}

	/** True when the library's log is on: Log then no longer writes to the Android log. */
	private boolean libraryLogOn() {
		ShadowLog.clear();
		Log.i("probe", "x");
		// Log.i reaches the Android log under the checked tag only while the library's own log is
		// off, so an empty result means that log is on.
		return ShadowLog.getLogsForTag("Tango").isEmpty();
	}

	@Test
	public void logCommands() {
		LogCommandActivity enable = open("logenable");
		assertEquals("Enable Tango SDK log?", prompt(enable));
		assertFalse(libraryLogOn());
		// View 1 accepts and view 2 declines: declining logdisable leaves the log on, and
		// accepting it turns the log off.
		enable.findViewById(1).performClick();
		assertTrue(enable.isFinishing());
		assertTrue(libraryLogOn());

		LogCommandActivity disable = open("logdisable");
		assertEquals("Disable Tango SDK log?", prompt(disable));
		disable.findViewById(2).performClick();
		assertTrue(disable.isFinishing() && libraryLogOn());
		open("logdisable").findViewById(1).performClick();
		assertFalse(libraryLogOn());

		// logsend finishes at once after starting a chooser that wraps an ACTION_SEND intent.
		assertTrue(open("logsend").isFinishing());
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// The session's receiver opens the activity on a command sent to the app's scheme.
		app.sendBroadcast(new Intent(Intent.ACTION_VIEW, Uri.parse(SessionTest.SCHEME + "://log?action=logsend")));
		// Runs the session's receiver so the activity start can be seen.
		ShadowLooper.idleMainLooper();
		assertEquals(LogCommandActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		session.uninit();
		// Once the session is uninitialized, a command only shows this prompt.
		assertEquals("Tango SDK is not initialized. Please launch your app first.", prompt(open("logenable")));
	}

	@Test
	public void tokenReceiverServicePassesTheUri() throws Exception {
		Messenger messenger = new Messenger(Robolectric.setupService(TokenReceiverService.class).onBind(new Intent()));
		// A type 1 message with no uri in its data does not authenticate; the same type carrying a
		// token uri does. The main looper is idled so the service's handler runs before each
		// check.
		messenger.send(Message.obtain(null, 1));
		ShadowLooper.idleMainLooper();
		assertFalse(session.isAuthenticated());

		Message accept = Message.obtain(null, 1);
		Bundle data = new Bundle();
		data.putString("uri", SessionTest.SCHEME + "://sdk?token=t1");
		accept.setData(data);
		messenger.send(accept);
		ShadowLooper.idleMainLooper();
		assertTrue(session.isAuthenticated());
	}
}

/*
 * Checks that call-state changes and SMS send results reach the library's log and CoreLogger UI
 * events, and that odd SMS broadcasts and sends made before any updateContext do not throw. Log
 * lines are captured by adding a file writer and are removed in finally so later tests do not
 * write into that file.
 */
package com.prisatro.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.prisatro.corefacade.logger.CoreLogger;
import com.prisatro.util.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelephonyTest {

	@Test
	public void callStateAndSmsResultsReachTheLibrary() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File log = new File(app.getCacheDir(), "tango.log");
		assertTrue(Log.addWriter(log.getPath()));
		try {
			Telephony.updateContext(app);
			shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
			// A ringing call is reported as 2.
			assertEquals(2, Telephony.getTangoState());

			// Robolectric's SmsManager has no SMS service: the send fails and the library gets 714.
			Telephony.sendSmsFromNative("555", "hello", 7);
			// updateContext logs the starting state 0, the ringing change logs 2, and the failed
			// send logs message 7 with result 714.
			assertEquals(List.of("4 0 call state 0", "4 0 call state 2", "4 0 sms 7 to 555 sent=0 result=714"), Files.readAllLines(log.toPath()));
			assertTrue(CoreLogger.uiEvents.get(CoreLogger.uiEvents.size() - 1).startsWith("{atm_event_type=send_sms_exception, receiver_number=555"));
		} finally {
			Log.removeWriter(log.getPath());
		}
	}

	@Test
	public void oddSmsResultsAndSendsBeforeUpdateContextDoNotThrow() throws Exception {
		// Each test has a new application: the listener is made anew for it, and dropped after.
		Field self = Telephony.class.getDeclaredField("s_self");
		// Clearing s_self lets the send run with no Telephony instance, which is logged as a
		// null_s_self event. Clearing it again in finally keeps this application's instance from
		// leaking into later tests.
		self.setAccessible(true);
		self.set(null, null);
		try {
			Telephony.sendSmsFromNative("555", "hello", 8);
			assertTrue(CoreLogger.uiEvents.get(CoreLogger.uiEvents.size() - 1).startsWith("{atm_event_type=null_s_self, receiver_number=555"));

			Application app = RuntimeEnvironment.getApplication();
			Telephony.updateContext(app);
			// One broadcast has no errorCode extra and one has a null errorCode. Idling the main
			// looper delivers both, and the test passes as long as neither throws.
			app.sendBroadcast(new Intent("com.prisatro.app.SMS_SENT_ACTION"));
			app.sendBroadcast(new Intent("com.prisatro.app.SMS_SENT_ACTION").putExtra("errorCode", (String) null));
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			self.set(null, null);
		}
	}
}

/*
 * Checks how Log maps its calls onto Android log priorities under the "Tango" tag, and that once
 * library logs are on, lines go only to added file writers in the writer's own format.
 */
package com.prisatro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

	@Test
	public void severitiesMapToAndroidPrioritiesUntilTheLibraryLogs() throws Exception {
		ShadowLog.clear();
		Log.v("T", "v");
		Log.d("T", "d");
		Log.i("T", "i");
		Log.w("T", "w");
		// Log.assets shows up as module 30, while calls with a string tag show as module 147
		// followed by the tag.
		Log.e(Log.assets, "e", new IllegalStateException("boom"));
		List<String> seen = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tango")) {
			// Only the first line is kept because the error entry carries a stack trace. The
			// expected priorities run 2 to 6 for v to e, and "e" is joined to the exception text
			// with no separator.
			seen.add(item.type + " " + item.msg.split("\n")[0]);
		}
		assertEquals(List.of("2 moduleId: 147 : T : v", "3 moduleId: 147 : T : d", "4 moduleId: 147 : T : i",
				"5 moduleId: 147 : T : w", "6 moduleId: 30 : ejava.lang.IllegalStateException: boom"), seen);

		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "library.log");
		assertTrue(Log.addWriter(file.getPath()));
		try {
			// With library logs on, nothing reaches the Android log. The file gets "8" for the
			// warning and "4" for the plain line.
			Log.setUseTangoLogs(true);
			ShadowLog.clear();
			Log.w("T", "w");
			Log.log(Log.assets, "plain");
			assertTrue(ShadowLog.getLogsForTag("Tango").isEmpty());
		} finally {
			Log.setUseTangoLogs(false);
			assertTrue(Log.removeWriter(file.getPath()));
		}
		// After removeWriter this line is not written, so the file holds only the two lines.
		Log.log(Log.assets, "after");
		assertEquals(List.of("8 147 T : w", "4 30 plain"), Files.readAllLines(file.toPath()));
	}
}

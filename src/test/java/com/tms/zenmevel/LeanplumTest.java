/*
 * Checks the launcher's link to Leanplum in two ways. LeanPlumFiles writes each Var's bytes into
 * the app's data directory and counts finished writes in currentCount under countSemaphore,
 * calling the engine once the count reaches MaxCount. The launcher's analytics calls also land in
 * Leanplum.tracked. Each test starts from a freshly launched activity with the recorded engine
 * calls and tracked events emptied, and ends by letting pending device work finish.
 */
package com.tms.zenmevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.leanplum.Leanplum;
import com.leanplum.Var;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class LeanplumTest {

	private zenmevel activity;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(zenmevel.class).setup().get();
		// Cleared after launch, so calls the launch itself makes are not counted by the
		// assertions.
		Cocos2dxHelper.engineCalls.clear();
		Leanplum.tracked.clear();
	}

	@After
	public void idle() throws Exception {
		Device.idle();
	}

	@Test
	public void writeFilesWritesEachVarThenCallsTheEngineAtMaxCount() throws Exception {
		// currentCount is static and lives on from test to test, so it is reset before counting.
		LeanPlumFiles.currentCount = 0;
		for (int i = 1; i <= LeanPlumFiles.MaxCount; i++) {
			assertFalse(Cocos2dxHelper.engineCalls.contains("callToFileCallBack"));
			LeanPlumFiles.writeFiles(new Var("level" + i, ("level data " + i).getBytes(StandardCharsets.UTF_8)), "/level" + i + ".json");
			// Writes finish asynchronously; waiting up to 500 × 10 ms = 5 s for the count to reach
			// i keeps each write counted before the next one starts.
			for (int wait = 0; LeanPlumFiles.currentCount < i && wait < 500; wait++) {
				Thread.sleep(10);
			}
		}
		for (int wait = 0; !Cocos2dxHelper.engineCalls.contains("callToFileCallBack") && wait < 500; wait++) {
			Thread.sleep(10);
		}
		// Exactly one call across MaxCount writes: the engine is told once, when the count reaches
		// the maximum, not after every file.
		assertEquals(1, Collections.frequency(Cocos2dxHelper.engineCalls, "callToFileCallBack"));
		File written = new File(activity.getApplicationInfo().dataDir, "level3.json");
		assertEquals("level data 3", new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aFileWrittenWhileTheCountIsHeldStillCounts() throws Exception {
		LeanPlumFiles.currentCount = 0;
		// Holding the permit keeps the write from updating the count, while the file itself is
		// still expected to appear.
		LeanPlumFiles.countSemaphore.acquire();
		LeanPlumFiles.writeFiles(new Var("held", "held".getBytes(StandardCharsets.UTF_8)), "/held.json");
		File written = new File(activity.getApplicationInfo().dataDir, "held.json");
		for (int wait = 0; written.length() < 4 && wait < 500; wait++) {
			Thread.sleep(10);
		}
		// Gives the writer time to reach the count while the permit is still held.
		Thread.sleep(200);
		LeanPlumFiles.countSemaphore.release();
		for (int wait = 0; LeanPlumFiles.currentCount < 1 && wait < 500; wait++) {
			Thread.sleep(10);
		}
		// One, not zero: a count held back by the semaphore is applied after release rather than
		// lost.
		assertEquals(1, LeanPlumFiles.currentCount);
	}

	@Test
	public void launcherAnalyticsReachLeanplum() {
		activity.logEvent("LEVEL_START");
		// The int 1250 is tracked as 1250.0, so the value reaches Leanplum as a double.
		zenmevel.logEventWithSingleParameter("SCORE", 1250);
		zenmevel.logEventWithParametersStatic("ORBS_SPENT", "Orbs", "30");
		zenmevel.LogStates();
		assertEquals(Arrays.asList("LEVEL_START", "SCORE 1250.0", "ORBS_SPENT {Orbs=30}", "LogStates"), Leanplum.tracked);
	}
}

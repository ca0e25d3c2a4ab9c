/*
 * Starts the zenmevel activity twice to check the BSB login flow. The first launch creates a BSB
 * nid, saves it in preferences and the database, pushes the app version and schedules the refresh
 * and notification alarms. The second launch finds a saved key, keeps it, overwrites a stale
 * version and clears the saved referrer.
 */
package com.tms.LoginWork;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.dalsavia.games.storage.DBController;
import com.tms.zenmevel.zenmevel;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.Backend;
import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class BSBLoginTest {

	/**
	 * Drains background work that the activity started so it does not run into the next test.
	 */
	@After
	public void idle() throws Exception {
		Device.idle();
	}

	@Test
	public void firstLaunchLogsInToBsbAndTheNextSkipsLogin() throws Exception {
		Device.reset();
		Backend.register();
		Context ctx = RuntimeEnvironment.getApplication();
		SharedPreferences ids = ctx.getSharedPreferences("PREFS_REFERENCE", Context.MODE_PRIVATE);
		Robolectric.buildActivity(zenmevel.class).setup();
		// The first launch has no saved key, so the test waits for login to store one.
		assertTrue(Device.await(() -> ids.getString("bsbkey", null) != null));
		String nid = ids.getString("bsbkey", null);
		assertEquals(nid, DBController.getInstance(ctx).getNid("BSB"));
		assertTrue(nid.startsWith("BSB|"));
		// The app version is pushed under "GU_2_" plus the nid plus ".AppVersion".
		assertTrue(Device.await(() -> "1.0".equals(Backend.values.get("GU_2_" + nid + ".AppVersion"))));
		List<String> alarms = new ArrayList<String>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// Takes the short class name of each scheduled alarm's target component.
			alarms.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());
		}
		assertTrue(alarms.toString(), alarms.contains("com.tms.zenmevel.RefreshTokenService"));
		assertTrue(alarms.contains("com.tms.zenmevel.TimeBasedNotification"));

		// Sets up a saved key, a saved referrer and a stale "0.9" version before the second
		// launch.
		ids.edit().putString("bsbkey", "BSB|kept").commit();
		ctx.getSharedPreferences("TTRPreferences", Context.MODE_PRIVATE).edit().putString("TTRReferrer", "ad").commit();
		Backend.values.put("GU_2_BSB|kept.AppVersion", "0.9");
		Robolectric.buildActivity(zenmevel.class).setup();
		assertTrue(Device.await(() -> "1.0".equals(Backend.values.get("GU_2_BSB|kept.AppVersion"))));
		// Device.settle lets the remaining launch work finish before the key and referrer are
		// checked.
		Device.settle();
		assertEquals("BSB|kept", ids.getString("bsbkey", null));
		assertNull(ctx.getSharedPreferences("TTRPreferences", Context.MODE_PRIVATE).getString("TTRReferrer", null));
	}
}

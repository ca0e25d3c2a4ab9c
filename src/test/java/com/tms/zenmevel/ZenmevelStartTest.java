/*
 * Launches the launcher activity through create, start and resume. It checks that the activity
 * ends resumed, that zenmevel.getActivity returns that same instance, and that the engine reports
 * the game's package name; pending device work is drained afterwards.
 */
package com.tms.zenmevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class ZenmevelStartTest {

	@After
	public void idle() throws Exception {
		Device.idle();
	}

	@Test
	public void launcherStartsAndResumes() {
		ActivityController<zenmevel> controller = Robolectric.buildActivity(zenmevel.class).setup();
		zenmevel activity = controller.get();

		assertTrue(activity.isResumed());
		assertSame(activity, zenmevel.getActivity());
		assertEquals("com.dalsavia.games.tango.shiva", Cocos2dxHelper.getCocos2dxPackageName());
	}
}

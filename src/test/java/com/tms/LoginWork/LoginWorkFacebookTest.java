/*
 * Drives LoginWork's Facebook flow from a started zenmevel activity. It checks the permission
 * asked for, the fbLoginChange call to the game engine, Leanplum tracking order, the no-connection
 * toast, the unlock story post, and the alias link between the Facebook and BSB users. setUp
 * clears engine calls and tracked events made during activity start, so counts cover only the test
 * body.
 */
package com.tms.LoginWork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dalsavia.games.storage.DBController;
import com.dalsavia.games.social.impl.facebook.FacebookTest;
import com.facebook.FacebookGraph;
import com.facebook.Session;
import com.leanplum.Leanplum;
import com.tms.zenmevel.ShivaUser;
import com.tms.zenmevel.zenmevel;

import java.util.Collections;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;
import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class LoginWorkFacebookTest {

	private zenmevel activity;
	private LoginWork work;

	@Before
	public void setUp() throws Exception {
		Device.reset();
		Backend.register();
		// The graph is prepared before the activity starts, so login finds its user.
		FacebookTest.graph();
		activity = Robolectric.buildActivity(zenmevel.class).setup().get();
		work = activity.getLoginWork();
		Cocos2dxHelper.engineCalls.clear();
		Leanplum.tracked.clear();
	}

	@After
	public void idle() throws Exception {
		Device.idle();
	}

	@Test
	public void loginAsksPublishPermissionAndTellsTheGame() {
		// With behaviour true, login tells the game exactly once and tracks START before END. It
		// also sets the "check" preference to false and leaves ShivaUser logged in.
		work.behaviour = true;
		zenmevel.facebookLogin();
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
		assertEquals(1, Collections.frequency(Cocos2dxHelper.engineCalls, "fbLoginChange"));
		assertTrue(Leanplum.tracked.toString().matches(".*FB_LOGIN_START.*FB_LOGIN_END.*"));
		assertFalse(activity.getSharedPreferences(LoginWork.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("check", true));
		assertTrue(ShivaUser.getInstance().isLoggedin());

		// again with the session open, now without telling the game
		work.behaviour = false;
		// flag is cleared so that its return to true shows this login ran. The fbLoginChange count
		// stays 1 because behaviour is false.
		work.flag = false;
		Leanplum.tracked.clear();
		work.login();
		assertTrue(work.flag);
		assertEquals(1, Collections.frequency(Cocos2dxHelper.engineCalls, "fbLoginChange"));
		assertTrue(Leanplum.tracked.toString().contains("FB_LOGIN_END"));

		// With no active network, login shows the toast once the main looper runs.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		work.login();
		ShadowLooper.idleMainLooper();
		assertEquals("No Connection!!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void publishGamePostsTheUnlockStory() throws Exception {
		zenmevel.facebookLogin();
		// This URL becomes the achievement field of the posted unlock action.
		work.ogUrl = "https://example.com/achievement/7";
		work.publishGame();
		assertTrue(Device.await(() -> !FacebookGraph.actions.isEmpty()));
		JSONObject action = FacebookGraph.actions.get(0);
		assertEquals("shivatimebender:unlock", action.getString("type"));
		assertEquals(work.ogUrl, action.getString("achievement"));
	}

	@Test
	public void bsbIdInBackgroundLinksTheFacebookAndBsbUsers() throws Exception {
		// the start's BSB login, then the game's Facebook login
		assertTrue(Device.await(() -> DBController.getInstance(activity).getNid("BSB") != null));
		zenmevel.facebookLogin();
		assertTrue(Device.await(() -> Backend.values.containsKey("U_FB|1001.aliases")));
		String bsbNid = DBController.getInstance(activity).getNid("BSB");
		// String.valueOf allows the wait to poll before the key exists. The link is checked in
		// both directions.
		assertTrue(Device.await(() -> String.valueOf(Backend.values.get("U_" + bsbNid + ".aliases")).contains("FB|1001")));
		assertTrue(Backend.values.get("U_FB|1001.aliases").contains(bsbNid));
	}
}

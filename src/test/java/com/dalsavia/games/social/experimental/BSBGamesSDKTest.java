/*
 * Checks the SDK's login calls and what the caller's listener hears from them. The SDK keeps state
 * in static fields, so setUp clears four of them by reflection along with Device, Backend,
 * FacebookGraph and PlusAccount. Facebook login goes through a BSB login first: a BSB failure is
 * reported once and keeps the Facebook session from opening, but does not block a later attempt.
 * G+ login either starts the sign-in screen or, with an account chosen, reports the login
 * directly.
 */
package com.dalsavia.games.social.experimental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.dalsavia.games.social.SocialNetwork;
import com.dalsavia.games.social.SocialNetworkListener;
import com.dalsavia.games.social.gcmclient.GCMReceiver;
import com.dalsavia.games.social.impl.bsbprofile.BSB;
import com.dalsavia.games.social.impl.facebook.FacebookScope;
import com.facebook.FacebookGraph;
import com.facebook.Session;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.plus.PlusAccount;
import com.google.android.gms.plus.model.people.Person;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.Backend;
import standin.Device;
import standin.Events;

@RunWith(RobolectricTestRunner.class)
public class BSBGamesSDKTest {

	/**
	 * Synchronized because callbacks append to it while Device.await polls it.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Records logins and logouts, and errors with their network id and message; permission and
	 * user updates are ignored.
	 */
	private final BSBGamesSDK sdk = new BSBGamesSDK(activity, new SocialNetworkListener() {
		public void onLogin(SocialNetwork network) { events.add("login " + network.getNetworkId()); }
		public void onLogout(SocialNetwork network) { events.add("logout"); }
		public void onError(SocialNetwork network, Exception e) { events.add("error " + network.getNetworkId() + " " + e.getMessage()); }
		public void onNewPermission(SocialNetwork network) { }
		public void onUpdateUser(SocialNetwork network) { }
	});

	/** A new app process: the SDK's statics start empty. */
	@Before
	public void setUp() throws Exception {
		Device.reset();
		Backend.register();
		FacebookGraph.reset();
		PlusAccount.reset();
		for (String name : new String[] { "mBSBLoginException", "mBSB", "mFacebook", "mGPlus" }) {
			// getDeclaredField throws if a field is renamed, which fails setUp for every test;
			// set(null, ...) works only because the fields are static.
			Field field = BSBGamesSDK.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	@Test
	public void bsbLoginReportsToTheCallersListener() throws Exception {
		sdk.doBSBLogin();
		assertTrue(Device.await(() -> events.contains("login BSB")));
	}

	@Test
	public void facebookLoginLogsInToBSBFirstStopsWithItsErrorAndTellsTheCaller() throws Exception {
		FacebookGraph.addUser("501", false, "first_name", "Ann");
		FacebookGraph.signInAs("501");
		sdk.doFacebookLogin(Arrays.asList(FacebookScope.FB_EMAIL));
		// The session opens under the app's configured application id.
		assertTrue(Session.getActiveSession().isOpened());
		assertEquals("100000000000001", Session.getActiveSession().getApplicationId());
		// GCM registration shows the BSB login ran, yet only the Facebook login reaches the
		// caller.
		assertTrue(Device.await(() -> GCMRegistrar.isRegistered(activity)));
		assertEquals(Arrays.asList("login FB"), events);
		events.clear();

		Device.reset();
		FacebookGraph.reset();
		// Disabling GCMReceiver makes the BSB login fail.
		activity.getPackageManager().setComponentEnabledSetting(new ComponentName(activity, GCMReceiver.class),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		sdk.doFacebookLogin(Arrays.asList(FacebookScope.FB_EMAIL));
		// A single event, the BSB error, and no session: the Facebook login is not tried.
		assertEquals(1, events.size());
		assertTrue(events.get(0), events.get(0).startsWith("error BSB No receiver"));
		assertNull(Session.getActiveSession());

		// the receiver is back: the next login starts without the old error
		activity.getPackageManager().setComponentEnabledSetting(new ComponentName(activity, GCMReceiver.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
		FacebookGraph.addUser("501", false, "first_name", "Ann");
		FacebookGraph.signInAs("501");
		sdk.doFacebookLogin(Arrays.asList(FacebookScope.FB_EMAIL));
		// With the receiver back and a user signed in, the last event is the Facebook login.
		assertEquals("login FB", events.get(events.size() - 1));
	}

	@Test
	public void facebookLoginAfterBsbLoggedInElsewhereForgetsTheEarlierBsbError() throws Exception {
		ComponentName receiver = new ComponentName(activity, GCMReceiver.class);
		// Starts from a stored BSB error, then logs in to BSB through a separate BSB object with
		// its own listener.
		activity.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		sdk.doFacebookLogin(Arrays.asList(FacebookScope.FB_EMAIL));
		assertTrue(events.get(0), events.get(0).startsWith("error BSB No receiver"));
		activity.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
		// the launcher logs in to BSB and stores its user
		BSB bsb = new BSB(activity, new Events());
		bsb.login();
		assertTrue(Device.await(() -> GCMRegistrar.isRegistered(activity)));
		bsb.getCurrentUser();

		FacebookGraph.addUser("501", false, "first_name", "Ann");
		FacebookGraph.signInAs("501");
		events.clear();
		sdk.doFacebookLogin(Arrays.asList(FacebookScope.FB_EMAIL));
		// Only the Facebook login is heard; the earlier BSB error is not reported again.
		assertEquals(Arrays.asList("login FB"), events);
	}

	@Test
	public void gplusLoginConnectsOrStartsTheSignInScreenAndTellsTheCaller() throws Exception {
		sdk.doGPlusLogin();
		// With no account a dialog shows at once, and after the looper runs the sign-in screen is
		// started for a result.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowLooper.idleMainLooper();
		assertEquals(PlusAccount.ACTION_SIGN_IN, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		PlusAccount.add("ann@example.com", new Person("101", "Ann", null, null, null, null, null, null));
		PlusAccount.choose("ann@example.com");
		sdk.doGPlusLogin();
		ShadowLooper.idleMainLooper();
		// With an account chosen the dialog is dismissed, nothing is started and the caller hears
		// only login G+.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(Arrays.asList("login G+"), events);
	}
}

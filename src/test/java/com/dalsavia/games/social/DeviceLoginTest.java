/*
 * Checks which device identity the app logs in with and how it keeps its push registration fresh.
 * setUp resets Device, registers Backend, grants phone-state access and gives the device an
 * ANDROID_ID, an IMEI and a MAC. Tests then clear ids with device() or backdate the stored
 * registration time with tokenAge() to steer which network is chosen and whether a refresh
 * re-registers. Logins are awaited through the Events list, and Device.idle runs after each test.
 */
package com.dalsavia.games.social;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dalsavia.games.social.impl.android.Android;
import com.dalsavia.games.social.impl.bsbprofile.BSB;
import com.dalsavia.games.social.impl.bsbprofile.RefreshTokenService;
import com.dalsavia.games.social.impl.imei.Imei;
import com.dalsavia.games.social.impl.mac.Mac;
import com.dalsavia.games.social.util.DeviceId;
import com.dalsavia.games.storage.DBController;
import com.google.android.gcm.GCMRegistrar;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.Backend;
import standin.Device;
import standin.Events;

@RunWith(RobolectricTestRunner.class)
public class DeviceLoginTest {

	/**
	 * One day in milliseconds, 86,400,000; token ages below are multiples of it.
	 */
	static final long DAY = 24L * 3600 * 1000;
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final Events recorded = new Events();
	private final List<String> events = recorded.list;
	/**
	 * One Events object both listens and records, so events sees every callback.
	 */
	private final SocialNetworkListener listener = recorded;

	@Before
	public void setUp() throws Exception {
		Device.reset();
		Backend.register();
		// Grants phone-state access so the IMEI set below can be read.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		device("356938035643809", "00:11:22:33:44:55");
	}

	/**
	 * Sets the IMEI and Wi-Fi MAC the app reads; null leaves the device without that id.
	 */
	static void device(String imei, String mac) {
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress(mac);
		shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
	}

	/**
	 * Backdates the stored registration time so the token looks age milliseconds old.
	 */
	static void tokenAge(long age) {
		Context ctx = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putLong("gcm_token_registered_timestamp", System.currentTimeMillis() - age).commit();
	}

	private SocialUser login(Class<?> type, String nid) throws Exception {
		SocialNetwork network = DeviceSocialNetwork.getDeviceSocialNetwork(ctx, listener, "p1");
		assertEquals(type, network.getClass());
		// Cleared after the network is made, so the wait below sees only this login.
		events.clear();
		network.login();
		assertTrue(Device.await(() -> events.contains("login " + network.getNetworkId())));
		SocialUser user = network.getCurrentUser();
		assertEquals(nid, user.getNid());
		// The first token joins the network id, the p1 given to the factory and the current
		// registration id with |.
		assertEquals(network.getNetworkId() + "|p1|" + GCMRegistrar.getRegistrationId(ctx), user.getTokens().get(0));
		return user;
	}

	@After
	public void idle() throws Exception {
		Device.idle();
	}

	@Test
	public void deviceNetworkIsImeiThenMacThenAndroidId() throws Exception {
		// With every id present IMEI wins; once it is gone MAC is used, and with both gone
		// ANDROID_ID.
		login(Imei.class, "IMEI|356938035643809");
		Device.reset();
		device(null, "00:11:22:33:44:55");
		login(Mac.class, "MAC|00:11:22:33:44:55");
		Device.reset();
		device(null, null);
		login(Android.class, "ANDROID|a1b2c3d4");
	}

	@Test
	public void bsbLogsInStoresItsUserAndRefreshesStaleTokens() throws Exception {
		BSB bsb = new BSB(ctx, listener);
		assertFalse(bsb.isLoggedIn());
		bsb.login();
		assertTrue(Device.await(() -> events.contains("login BSB")));
		SocialUser user = bsb.getCurrentUser();
		assertTrue(user.getNid().startsWith("BSB|"));
		// The BSB nid is also stored in DBController under BSB, and a second read returns the same
		// user.
		assertEquals(user.getNid(), DBController.getInstance(ctx).getNid("BSB"));
		assertEquals(user.getNid(), bsb.getCurrentUser().getNid());
		assertTrue(user.getAliases().contains("ANDROID|a1b2c3d4"));
		assertTrue(user.getAliases().contains("IMEI|356938035643809"));
		assertTrue(bsb.isLoggedIn());

		String regId = GCMRegistrar.getRegistrationId(ctx);
		// A minute under four days, refreshToken still returns true but keeps the registration id;
		// a minute over, it re-registers and the listener hears update.
		tokenAge(4 * DAY - 60000);
		assertTrue(bsb.refreshToken());
		Device.settle();
		assertEquals(regId, GCMRegistrar.getRegistrationId(ctx));
		tokenAge(4 * DAY + 60000);
		assertTrue(bsb.refreshToken());
		assertTrue(Device.await(() -> events.contains("update")));
		assertTrue(GCMRegistrar.isRegistered(ctx));
		assertNotEquals(regId, GCMRegistrar.getRegistrationId(ctx));

		// Each refresh service, given a six-day-old token, re-registers and sends the new id to
		// the backend for both the ANDROID and IMEI users.
		for (Class<? extends IntentService> service : Arrays.asList(RefreshTokenService.class,
				com.tms.zenmevel.RefreshTokenService.class)) {
			String before = GCMRegistrar.getRegistrationId(ctx);
			tokenAge(6 * DAY);
			Robolectric.buildIntentService(service, new Intent()).create().handleIntent();
			assertTrue(Device.await(() -> GCMRegistrar.isRegistered(ctx) && !before.equals(GCMRegistrar.getRegistrationId(ctx))
					&& String.valueOf(Backend.values.get("U_ANDROID|a1b2c3d4.token")).contains(GCMRegistrar.getRegistrationId(ctx))));
			assertEquals("[IMEI|100000000002|" + GCMRegistrar.getRegistrationId(ctx) + "]",
					Backend.values.get("U_IMEI|356938035643809.token"));
		}
	}

	@Test
	public void noBluetoothGivesNoBluetoothId() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// A device without Bluetooth support yields null rather than an id.
		assertNull(new DeviceId(ctx).getBluetoothUID());
	}

	@Test
	public void experimentalGcmTokenIsTheRegistrationId() throws Exception {
		com.dalsavia.games.social.experimental.GCM gcm = new com.dalsavia.games.social.experimental.GCM(ctx);
		// Empty until registration completes, then the registration id itself.
		assertEquals("", gcm.getGCMToken());
		assertTrue(Device.await(() -> GCMRegistrar.isRegistered(ctx)));
		assertEquals(GCMRegistrar.getRegistrationId(ctx), gcm.getGCMToken());
	}
}

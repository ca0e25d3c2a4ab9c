/*
 * Robolectric tests of the session's request API. Every test first uninitializes the session,
 * builds a zenmevel activity and inits the session with an event handler. Callbacks and the
 * handler append strings to seen, and waitFor polls that list while running the main looper. The
 * tests cover asynchronous delivery and event order, the JSON answer of each synchronous request,
 * and the converters' invalid-JSON code. They also cover sync timeouts and how Network's receiver
 * behaves without a Wi-Fi manager.
 */
package com.cydefen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.prisatro.localstorage.LocalStorage;
import com.prisatro.network.Network;
import com.tms.zenmevel.zenmevel;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	/**
	 * Package-private so LogCommandActivityTest builds its URIs with the same scheme.
	 */
	static final String SCHEME = "YOUR_TANGO_APP_ID";
	private final Session session = SessionFactory.getSession();
	/**
	 * Synchronized because callbacks and events may be added from threads other than the test's.
	 */
	private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
	private Activity activity;

	/**
	 * Polls up to 300 times with a 10 ms sleep each, so about three seconds plus looper time. It
	 * idles the main looper every round so posted deliveries run, and the final assert fails the
	 * test if the condition never held.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	private Callback record(final String name) {
		return new Callback() {
			@Override
			public void process(Response r) {
				// An entry reads like "auth 0 main=true": the name, the error code, and whether
				// the callback ran on the main looper.
				seen.add(name + " " + r.getErrorCode() + " main=" + (Looper.myLooper() == Looper.getMainLooper()));
			}
		};
	}

	@Before
	public void initWithHandler() {
		session.uninit();
		activity = Robolectric.buildActivity(zenmevel.class).setup().get();
		assertTrue(session.init(activity, "ShivaTimeBender", SCHEME, new EventHandler() {
			@Override
			public void handleEvent(Event event) {
				seen.add("event " + event.eventCode);
			}
		}));
	}

	@After
	public void uninit() throws Exception {
		session.uninit();
		Device.idle();
	}

	@Test
	public void asyncAndSyncRequestsAndEvents() throws Exception {
		final int rid = session.authenticate(activity, record("auth"));
		int cancelled = session.getMyProfile(activity, record("profile"));
		// The cancelled profile request never records anything, since the exact list checked at
		// the end has no profile entry.
		session.cancelRequest(cancelled);
		waitFor(() -> seen.contains("auth 0 main=true"));
		assertTrue(session.isAuthenticated());

		// The last argument is the timeout in seconds, as the timeout test below shows. Request
		// ids grow, so this later request has a larger id than rid.
		Response token = session.getAccessTokenSync(activity, 2);
		assertEquals(0, token.getErrorCode().intValue());
		assertTrue(token.getData().startsWith("{\"AccessToken\":\"token-"));
		assertTrue(token.getRequestId() > rid);

		// Accepting a token URI brings the app back by starting its activity, here zenmevel.
		session.acceptURI(SCHEME + "://sdk?token=t1");
		assertEquals(zenmevel.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		// A mobile network goes down and comes back, and by the final check this pair of
		// broadcasts has yielded exactly one NETWORK_CHANGED event.
		for (NetworkInfo.State state : new NetworkInfo.State[] { NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTED }) {
			Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
			change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_MOBILE, 0, true, state));
			RuntimeEnvironment.getApplication().sendBroadcast(change);
		}
		waitFor(() -> seen.contains("event " + Event.NETWORK_CHANGED));
		// Order matters: the auth callback comes before the AUTHENTICATED event, and nothing else
		// was recorded.
		assertEquals(Arrays.asList("auth 0 main=true", "event " + Event.AUTHENTICATED, "event " + Event.NETWORK_CHANGED), seen);
	}

	@Test
	public void eachRequestIsAnswered() {
		// Before authentication a profile request fails with NOT_AUTHENTICATED; afterwards it
		// answers with the app name given at init.
		assertEquals(ErrorCode.TANGO_SDK_NOT_AUTHENTICATED.getValue(), session.getMyProfileSync(activity, 2).getErrorCode().intValue());
		assertEquals(0, session.authenticateSync(activity, 2).getErrorCode().intValue());
		assertTrue(session.getMyProfileSync(activity, 2).getData().contains("\"AppName\":\"ShivaTimeBender\""));
		assertEquals("{\"Friends\":[]}", session.getFriendsProfilesSync(activity, 2).getData());
		assertEquals("{\"Friends\":[]}", session.getCachedFriendsSync(activity, 2).getData());

		List<String> to = Arrays.asList("a", "b");
		Map<Platform, MessagingAction> actions = Collections.singletonMap(Platform.ANDROID, new MessagingAction("app://open"));
		// SentTo counts the recipients, here the two in to. Type names the kind of message, and
		// both content overloads answer as "content".
		assertEquals("{\"Type\":\"message\",\"SentTo\":2}", session.sendMessageToRecipientsSync(activity, 2, to, "t", "c", "u", actions).getData());
		assertEquals("{\"Type\":\"content\",\"SentTo\":2}", session.sendMessageToRecipientsSync(activity, 2, to, "t", "c", "u",
				new byte[1], "thumb", new byte[2], 1, "n", null, "r").getData());
		assertEquals("{\"Type\":\"content\",\"SentTo\":2}", session.sendMessageToRecipientsSync(activity, 2, to, "t", "c", "u",
				new byte[1], Collections.singletonMap("k", "v"), "thumb", new byte[2], 1, "n", null, "r").getData());
		assertEquals("{\"Type\":\"invite\",\"SentTo\":2}", session.sendInviteMessageToRecipientsSync(activity, 2, to, "t", "u").getData());
		assertEquals("{\"Type\":\"brag\",\"SentTo\":2}", session.sendBragMessageToRecipientsSync(activity, 2, to, "t", "u").getData());
		assertEquals("{\"Type\":\"gift\",\"SentTo\":2}", session.sendGiftMessageToRecipientsSync(activity, 2, to, "t", "u", "item").getData());
		assertEquals(ErrorCode.TANGO_SDK_PURCHASE_NOT_VALID.getValue(),
				session.validatePurchaseSync(activity, 2, new PurchasedItem("gem", "receipt", "sig")).getErrorCode().intValue());

		HandleUrlResult url = session.handleUrl(SCHEME + "://sdk?action=gift&item=7");
		assertEquals(HandleUrlResultType.HANDLE_URL_RESULT_GIFT_MESSAGE_RECEIVED, url.getHandleUrlResultType());
		assertEquals("7", url.getSdkParameters().get("item"));
		// A URL outside the app's scheme needs no action, even with parameters.
		assertEquals(HandleUrlResultType.HANDLE_URL_RESULT_NOT_ACTION_NEEDED, session.handleUrl("http://other?item=7").getHandleUrlResultType());
		assertFalse(session.tangoIsInstalled() || session.tangoHasSdkSupport() || session.installTango());
		assertEquals("1.0-standin standin", session.getVersion() + " " + session.getEnvironmentName());
	}

	@Test
	public void convertersGiveTheJsonFormsOrInvalidJson() {
		session.authenticateSync(activity, 2);
		assertEquals("{\"Possessions\":[]}", session.getAllPossessionsSync(activity, 2).getData());
		session.setPossessionsSync(activity, 2, Arrays.asList(new Possession("gem", 3)));
		// Possessions set here are read back in the same JSON form and are written to
		// possessions.json in the local storage directory.
		assertEquals("{\"Possessions\":[{\"ItemId\":\"gem\",\"Value\":3}]}", session.getAllPossessionsSync(activity, 2).getData());
		assertTrue(new File(LocalStorage.getStorageDir(activity), "possessions.json").exists());

		session.setRawMetricsSync(activity, 2, Arrays.asList(new Metrics("score", 10.5, "MAX")));
		// The answer echoes the query (the account ids and each metric with its roll-up) together
		// with the raw metrics stored before. The value 1 given in the query's Metrics does not
		// appear.
		assertEquals("{\"Query\":{\"EncodedAccountIds\":[\"me\"],\"ComputedMetrics\":[{\"MetricId\":\"score\",\"RollUp\":\"MAX\"}]},"
				+ "\"Stored\":{\"RawMetrics\":[{\"MetricId\":\"score\",\"Value\":10.5}]}}",
				session.getComputedMetricsSync(activity, 2, Arrays.asList("me"), Arrays.asList(new Metrics("score", 1, "MAX"))).getData());
		assertTrue(session.getLeaderboardSync(activity, 2, Arrays.asList(new LeaderboardMetric("score", "SUM")))
				.getData().startsWith("{\"Query\":{\"ComputedMetrics\":[{\"MetricId\":\"score\",\"RollUp\":\"SUM\"}]}"));

		// Inputs that cannot become JSON give INVALID_JSON: a null list, a NaN value (JSON has no
		// NaN) and null account ids.
		int invalid = ErrorCode.TANGO_SDK_WRAPPER_INVALID_JSON.getValue();
		assertEquals(invalid, session.setPossessionsSync(activity, 2, null).getErrorCode().intValue());
		assertEquals(invalid, session.setRawMetricsSync(activity, 2, Arrays.asList(new Metrics("score", Double.NaN, "MAX"))).getErrorCode().intValue());
		assertEquals(invalid, session.getComputedMetricsSync(activity, 2, null, Arrays.asList(new Metrics("score", 1, "MAX"))).getErrorCode().intValue());
		// The asynchronous form returns 0 for the same null input.
		assertEquals(0, session.setPossessions(activity, null, record("never")));
	}

	@Test
	public void syncWaitsEndAtTheirTimeout() throws Exception {
		// Another thread's sync answers keep waking the waiter; its wait still ends after its own second.
		final AtomicBoolean done = new AtomicBoolean();
		// Keeps sync requests completing for up to 4 s, so the waiter below is woken again and
		// again.
		Thread other = new Thread(() -> {
			for (long end = System.currentTimeMillis() + 4000; !done.get() && System.currentTimeMillis() < end;) {
				session.getAccessTokenSync(activity, 2);
			}
		});
		other.start();
		Method waitFor = SessionImpl.class.getDeclaredMethod("getBlockingResponse", int.class, int.class);
		waitFor.setAccessible(true);
		long start = System.currentTimeMillis();
		// Request id -1 is never answered. A 1-second timeout must still end the wait before 2.5 s
		// despite the wake-ups, so the deadline counts from the start of the wait.
		Response never = (Response) waitFor.invoke(session, -1, 1);
		long waited = System.currentTimeMillis() - start;
		done.set(true);
		other.join();
		assertEquals(ErrorCode.TANGO_SDK_SYNC_TIMEOUT.getValue(), never.getErrorCode().intValue());
		assertTrue("waited " + waited, waited < 2500);

		// Without a delivery thread (initForNative) a sync call ends at its timeout too.
		session.uninit();
		assertTrue(session.initForNative(activity, "ShivaTimeBender", SCHEME));
		assertEquals(ErrorCode.TANGO_SDK_SYNC_TIMEOUT.getValue(), session.getAccessTokenSync(activity, 1).getErrorCode().intValue());
	}

	@Test
	public void wifiChangeWithoutWifiManagerWaitsForTheHelpersLock() throws Exception {
		// As when updateContext stopped before it had the Wi-Fi manager.
		Field wifi = Network.class.getDeclaredField("m_wifiManager");
		wifi.setAccessible(true);
		Object kept = wifi.get(null);
		// Clears the static Wi-Fi manager; the original is kept so it can be restored.
		wifi.set(null, null);
		Field inUse = Network.class.getDeclaredField("m_networkInUse");
		inUse.setAccessible(true);
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		final Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
		final AtomicReference<Throwable> thrown = new AtomicReference<Throwable>();
		Thread receive = new Thread(() -> {
			try {
				new Network().onReceive(activity, change);
			} catch (Throwable t) {
				thrown.set(t);
			}
		});
		// While the test holds Network.class, the receiver thread cannot finish. It has still not
		// set m_networkInUse after 300 ms, so onReceive waits on that lock.
		synchronized (Network.class) {
			receive.start();
			receive.join(300);
			assertNotSame(info, inUse.get(null));
		}
		receive.join();
		// Restored before the asserts, so a failing assert does not leave later tests without it.
		wifi.set(null, kept);
		assertEquals(null, thrown.get());
		// After the lock is released, the receiver sets the network in use without throwing.
		assertSame(info, inUse.get(null));
		assertEquals("", Network.getNetworkBSSID());
	}
}

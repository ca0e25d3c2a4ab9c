/*
 * Tests the coop campaign flow. CoopBridge.init reads the campaign json, or fetches it with its
 * plist and sprite from the asset host into the given files, and restores the counters kept in the
 * localCache preferences. updateScore queues a compare-and-set that adds the unsent delta to the
 * backend's current total and reports through the callbacks into results. setUp resets the
 * bridge's static state by reflection, and drain waits for background tasks queued on AsyncTask's
 * serial executor before a test reads their effects.
 */
package com.tms.zenmevel.coop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.dalsavia.games.client.model.KeyValueModel;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;
import com.tms.zenmevel.zenmevel;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import standin.AssetHost;
import standin.Backend;
import standin.Device;
import standin.StandInServer;

/**
 * The coop campaign through CoopBridge, against the asset host and backend stand-ins. Dates are
 * given through the campaign's own StartDate/EndDate, relative to the day the test runs.
 */
@RunWith(RobolectricTestRunner.class)
public class CoopBridgeTest {

	/**
	 * The backend key the winter1 campaign's shared total is read from and written to in these
	 * tests.
	 */
	private static final String KEY = "GT_shiva_666.winter1";
	/**
	 * The files the asset host serves, compared byte for byte with what lands in the game files.
	 */
	private static final String ASSETS = "stubs/standin/assets/shiva/coop/";
	/**
	 * Synchronized because callbacks add to it from background threads while the test reads it.
	 */
	private final List<Object> results = Collections.synchronizedList(new ArrayList<Object>());
	private final CoopCompareNSetCallbacks callbacks = new CoopCompareNSetCallbacks() {
		@Override
		public void onSucess(KeyValueModel model) {
			results.add(model.getResult());
		}

		@Override
		public void onFailure(errorCode FailCode) {
			results.add(FailCode);
		}
	};
	private Activity activity;
	private File json;
	private File plist;
	private File image;

	@Before
	public void setUp() throws Exception {
		Backend.register();
		AssetHost.register();
		// Emptied after register, so each test sets the server total it needs; an absent value is
		// a case of its own.
		Backend.values.clear();
		// A coop start left by an earlier launch finishes first; the bridge keeps its state in
		// statics, which live on from test to test in one sandbox.
		drain();
		set(CoopBridge.class, "valueOnServer", null);
		set(CoopBridge.class, "isFileReady", false);
		set(CoopBridge.class, "localFileReady", false);
		set(CoopUser.class, "instance", null);
		// instance is reachable directly, so it needs no reflection.
		CoopConfig.instance = null;
		// A plain Activity, so no game launch code starts the campaign on its own; each test calls
		// init or builds zenmevel itself.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		json = new File(activity.getFilesDir(), "coop.json");
		plist = new File(activity.getFilesDir(), "coop.plist");
		image = new File(activity.getFilesDir(), "coop.png");
	}

	@After
	public void idle() throws Exception {
		Device.idle();
	}

	@Test
	public void startFetchesTheCampaignIntoTheGameFiles() throws Exception {
		Backend.values.put(KEY, "120");
		// Five unsent points on top of the server's 120 should give 125.
		cache("5", "5", "0");
		// Launching zenmevel starts the campaign fetch itself; drain waits for it to finish.
		Robolectric.buildActivity(zenmevel.class).setup();
		drain();
		assertTrue(CoopBridge.isCoopConfigReady());
		assertEquals("winter1", CoopConfig.getInstance().getId());
		assertEquals("Collect", CoopConfig.getInstance().getVictoryPopup().getButtonText());
		assertEquals(3, CoopConfig.getInstance().getTires().size());
		// the server total plus the unsent delta
		assertEquals(125, CoopBridge.getGameProgress());
		assertArrayEquals(Files.readAllBytes(Paths.get(ASSETS, "coop.png")), Files.readAllBytes(image.toPath()));
		assertArrayEquals(Files.readAllBytes(Paths.get(ASSETS, "coop.plist")), Files.readAllBytes(plist.toPath()));
	}

	@Test
	public void initWithLocalFilesTakesTheLocalConfigAndServerTotalPlusUnsentDelta() throws Exception {
		Backend.values.put("GT_shiva_666.local1", "40");
		cache("3", "3", "0");
		// The local json runs from yesterday to tomorrow, so it is kept without a fetch: server 40
		// plus unsent 3 gives 43, and no sprite is downloaded.
		initLocal("local1", -1, 1);
		assertEquals("local1", CoopConfig.getInstance().getId());
		assertTrue(CoopBridge.isCoopConfigReady());
		assertEquals(43, CoopBridge.getGameProgress());
		assertFalse(image.exists());
		CoopConfig.getInstance().setPresent(false);
		// Once the config is marked absent, readiness stays false even after it is marked present
		// again.
		assertFalse(CoopBridge.isCoopConfigReady());
		CoopConfig.getInstance().setPresent(true);
		assertFalse(CoopBridge.isCoopConfigReady());

		// a local campaign that has ended is replaced by the one at coop_url
		initLocal("local1", -9, -2);
		assertEquals("winter1", CoopConfig.getInstance().getId());
		assertTrue(new String(Files.readAllBytes(json.toPath())).contains("winter1"));
		assertTrue(image.exists());
	}

	@Test
	public void failedFetchLeavesTheFilesAlone() throws Exception {
		// Every request fails with 500.
		StandInServer.host(AssetHost.NAME, exchange -> StandInServer.respond(exchange, 500, ""));
		Files.write(json.toPath(), "old".getBytes());
		CoopBridge.init(activity, callbacks, json.getPath(), plist.getPath(), image.getPath());
		// The asserts follow init directly, so its fetch is over by the time init returns; the old
		// json is left as it was.
		assertEquals("old", new String(Files.readAllBytes(json.toPath())));
		assertFalse(plist.exists() || image.exists());
		assertFalse(CoopConfig.getInstance().isPresent());
		assertFalse(CoopBridge.isCoopConfigReady());
		assertFalse(CoopBridge.isCoopPresent());

		// the campaign comes, but its plist and sprite do not
		final byte[] campaign = Files.readAllBytes(Paths.get(ASSETS, "coop.json"));
		// Only the json succeeds; the plist and the sprite get 404.
		StandInServer.host(AssetHost.NAME, exchange -> StandInServer.respond(exchange,
				exchange.getRequestURI().getPath().endsWith(".json") ? 200 : 404, "application/json", campaign));
		CoopBridge.init(activity, callbacks, json.getPath(), plist.getPath(), image.getPath());
		assertTrue(CoopConfig.getInstance().isPresent());
		// A campaign without its plist and sprite is present but not ready.
		assertFalse(CoopBridge.isCoopConfigReady());
	}

	@Test
	public void updateScoreSendsServerValuePlusUnsentDeltaAndStoresTheUserValue() throws Exception {
		Backend.values.put(KEY, "100");
		// The bsbkey names the user's own entry, GU_shiva_bsb1.winter1, which is written after the
		// score is sent.
		activity.getSharedPreferences("PREFS_REFERENCE", Context.MODE_PRIVATE).edit().putString("bsbkey", "bsb1").commit();
		initLocal("winter1", -1, 1);
		// another player's score lands on the server meanwhile
		Backend.values.put(KEY, "150");
		// The user's progress rises at once; the send itself waits for drain.
		CoopBridge.updateScore(7);
		assertEquals(7, CoopBridge.getUserProgress());
		drain();
		assertEquals(Arrays.asList("STORE_CAS_WRITE_OK"), results);
		// The compare-and-set reads the latest total, 150, and writes 150 + 7 = 157; after that
		// the unsent delta is 0, and the user value 7 is cached and stored.
		assertEquals("157", Backend.values.get(KEY));
		assertEquals(157, CoopBridge.getGameProgress());
		assertEquals("0", CoopUser.getInstance().getUnUpdatedDataOfUser());
		assertEquals("0", cache().getString("UnUpdatedDataOfUser", null));
		assertEquals("7", cache().getString("UserData", null));
		assertEquals("7", Backend.values.get("GU_shiva_bsb1.winter1"));
	}

	@Test
	public void changedServerValueFailsTheCompareAndSet() throws Exception {
		Backend.values.put(KEY, "100");
		initLocal("winter1", -1, 1);
		// The current handler for the store, kept so the wrapper below can pass each request on to
		// it.
		final HttpHandler store = routes().get("/api/gametournament/");
		Backend.route("/api/gametournament/", exchange -> {
			if (Backend.operation(exchange).equals("compareset")) {
				// another player's write between our read and our compare-and-set
				Backend.values.put(KEY, "200");
			}
			store.handle(exchange);
		});
		CoopBridge.updateScore(7);
		drain();
		// The value moved from 100 to 200 between the read and the write, so the write fails and
		// the 7 stays unsent, both in memory and in the cache.
		assertEquals(Arrays.asList(errorCode.Compare_setFail), results);
		assertEquals("200", Backend.values.get(KEY));
		assertEquals("7", CoopUser.getInstance().getUnUpdatedDataOfUser());
		assertEquals("7", cache().getString("UnUpdatedDataOfUser", null));
	}

	@Test
	public void scoreAddedDuringTheCompareAndSetIsSentNext() throws Exception {
		Backend.values.put(KEY, "100");
		initLocal("winter1", -1, 1);
		final HttpHandler store = routes().get("/api/gametournament/");
		Backend.route("/api/gametournament/", exchange -> {
			// Only on the first compare-and-set, so the score of 3 is added once.
			if (Backend.operation(exchange).equals("compareset") && results.isEmpty()) {
				CoopBridge.updateScore(3);
			}
			store.handle(exchange);
		});
		CoopBridge.updateScore(7);
		drain();
		// Two drains: the first for the task carrying 7, the second for the one queued while it
		// ran; 100 + 7 + 3 = 110.
		drain();
		assertEquals("110", Backend.values.get(KEY));
		assertEquals(110, CoopBridge.getGameProgress());
	}

	@Test
	public void lostConnectionOnTheCompareAndSetIsReportedAndTheDeltaKept() throws Exception {
		Backend.values.put(KEY, "100");
		initLocal("winter1", -1, 1);
		final HttpHandler store = routes().get("/api/gametournament/");
		Backend.route("/api/gametournament/", exchange -> {
			if (Backend.operation(exchange).equals("compareset")) {
				// Closing without a response drops the connection mid-request.
				exchange.close();
			} else {
				store.handle(exchange);
			}
		});
		CoopBridge.updateScore(7);
		drain();
		assertEquals(Arrays.asList(errorCode.Compare_setFail), results);
		// The 7 stays in the cache for a later send.
		assertEquals("7", cache().getString("UnUpdatedDataOfUser", null));
	}

	@Test
	public void userDataGoesOverHttpsAndAWriteTheServerDidNotMakeIsNotReportedStored() throws Exception {
		activity.getSharedPreferences("PREFS_REFERENCE", Context.MODE_PRIVATE).edit().putString("bsbkey", "bsb1").commit();
		final List<Boolean> secure = new ArrayList<Boolean>();
		Backend.route("/api/gameuser/", exchange -> {
			// Records whether the request came over HTTPS, then answers with a failed write.
			secure.add(exchange instanceof HttpsExchange);
			Backend.answer(exchange, Collections.singletonMap("result", "STORE_WRITE_FAILED"));
		});
		// setUserData returns false when the server answers STORE_WRITE_FAILED.
		assertFalse(CoopUpdateUserData.setUserData("winter1", "7", activity));
		assertEquals(Arrays.asList(true), secure);
	}

	@Test
	public void noValueOrNoConnectionKeepsTheCountersInTheCache() throws Exception {
		initLocal("winter1", -1, 1);
		CoopBridge.updateScore(2);
		// With no tournament value on the backend, nothing is written there.
		drain();
		assertNull(Backend.values.get(KEY));
		Backend.values.put(KEY, "100");
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network for the second update.
		Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
		CoopBridge.updateScore(3);
		drain();
		// Both sends report No_Internet, one with no server value and one with no network, and the
		// counters add up to 2 + 3 = 5 in all three cache entries.
		assertEquals(Arrays.asList(errorCode.No_Internet, errorCode.No_Internet), results);
		assertEquals("100", Backend.values.get(KEY));
		assertEquals("5", cache().getString("UnUpdatedDataOfUser", null));
		assertEquals("5", cache().getString("UserData", null));
		assertEquals("5", cache().getString("TournamentDataServer", null));
	}

	@Test
	public void resetDataClearsTheUserCounters() throws Exception {
		// Unsent 4, user 9 and a game total of 50 are cached for init to restore.
		cache("4", "9", "50");
		initLocal("winter1", -1, 1);
		assertEquals(9, CoopBridge.getUserProgress());
		assertEquals(50, CoopBridge.getGameProgress());
		// Zeroes the user's progress, the unsent delta and the cached total.
		CoopBridge.resetData();
		assertEquals(0, CoopBridge.getUserProgress());
		assertEquals("0", CoopUser.getInstance().getUnUpdatedDataOfUser());
		assertEquals("0", cache().getString("TournamentDataServer", null));
		// the in-memory game total stays until the next restore
		assertEquals(50, CoopBridge.getGameProgress());
	}

	@Test
	public void campaignIsActiveOnlyStrictlyBetweenItsDates() {
		CoopConfig config = CoopConfig.getInstance();
		config.setPresent(true);
		config.setStartDate(day(-1));
		config.setEndDate(day(1));
		assertTrue(CoopBridge.isCoopPresent());
		// A campaign starting today is not yet active: the start must be before today.
		config.setStartDate(day(0));
		assertFalse(CoopBridge.isCoopPresent());
		config.setStartDate(day(-1));
		// A campaign ending today is no longer active.
		config.setEndDate(day(0));
		assertFalse(CoopBridge.isCoopPresent());
		config.setEndDate(day(1));
		config.setPresent(false);
		assertFalse(CoopBridge.isCoopPresent());
		// The sub-type is empty until it is set.
		assertEquals("", CoopBridge.getCoopSubType());
		CoopBridge.setCoopSubType("weekend");
		assertEquals("weekend", CoopBridge.getCoopSubType());
	}

	@Test
	public void endDateCountsTheDaysLeftAcrossTheYear() {
		LocalDate today = LocalDate.now();
		CoopConfig.getInstance().setEndDate(day(3));
		assertEquals(3, CoopBridge.getEndDate());
		LocalDate nextYear = LocalDate.of(today.getYear() + 1, 1, 5);
		CoopConfig.getInstance().setEndDate(nextYear.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")));
		// Days are counted by calendar date, so a date in January next year gives the true number
		// of days across the year's end.
		assertEquals(ChronoUnit.DAYS.between(today, nextYear), CoopBridge.getEndDate());
		CoopConfig.getInstance().setEndDate("soon");
		// An end date that does not parse as dd-MM-yyyy gives 0.
		assertEquals(0, CoopBridge.getEndDate());
	}

	/** Writes a local campaign json running from today + start to today + end, with its plist, and runs init. */
	private void initLocal(String id, int start, int end) throws Exception {
		// The field names and dd-MM-yyyy dates are what init reads; the plist is written beside
		// the json as its local copy.
		Files.write(json.toPath(), ("{\"Id\":\"" + id + "\",\"StartDate\":\"" + day(start) + "\",\"EndDate\":\"" + day(end)
				+ "\",\"PlistUrl\":\"https://assets.example/shiva/coop/coop.plist\","
				+ "\"SpriteUrl\":\"https://assets.example/shiva/coop/coop.png\"}").getBytes());
		Files.write(plist.toPath(), "plist".getBytes());
		CoopBridge.init(activity, callbacks, json.getPath(), plist.getPath(), image.getPath());
	}

	private static String day(int fromToday) {
		// The dd-MM-yyyy form the campaign dates use.
		return LocalDate.now().plusDays(fromToday).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
	}

	private SharedPreferences cache() {
		return activity.getSharedPreferences("localCache", Context.MODE_PRIVATE);
	}

	private void cache(String unsent, String user, String game) {
		cache().edit().putString("UnUpdatedDataOfUser", unsent).putString("UserData", user)
				.putString("TournamentDataServer", game).commit();
	}

	/** Waits for the tasks queued before on AsyncTask's serial executor. */
	private static void drain() throws Exception {
		// execute() uses AsyncTask's serial executor, so this empty task runs only after those
		// queued before it; the 30 s limit turns a stuck task into a TimeoutException.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute().get(30, TimeUnit.SECONDS);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, HttpHandler> routes() throws Exception {
		// Backend's private static route table, read so that a test can wrap the handler already
		// there.
		Field field = Backend.class.getDeclaredField("routes");
		field.setAccessible(true);
		return (Map<String, HttpHandler>) field.get(null);
	}

	private static void set(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		// Static fields only: the target object is null.
		field.set(null, value);
	}
}

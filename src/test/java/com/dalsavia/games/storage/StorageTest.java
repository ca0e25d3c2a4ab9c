/*
 * Exercises the game storage layer on a Robolectric device: the per-user game store, the common
 * store, stats rows, stored users and friends, the sync alarm that pushes dirty rows, and the
 * duck-type string convertor. Before each test, setUp resets Device and registers Backend, then
 * stores a profile user under a fresh random nid, so keys built from that nid differ between
 * tests. Loads finish on other threads, so listener callbacks go into one shared events list and
 * the test thread waits on it with Device.await before reading it. Several tests also read
 * DBController directly to check what the stores actually wrote.
 */
package com.dalsavia.games.storage;

import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalsavia.games.social.SocialUser;
import com.dalsavia.games.social.impl.bsbprofile.BSBProfileUser;
import com.dalsavia.games.social.impl.facebook.FBUser;
import com.dalsavia.games.util.ducktype.DuckTypeConvertor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.Backend;
import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Synchronized because listener callbacks add to it from background threads while the test
	 * thread polls it. Error enums, copies of loaded maps and the "GC" marker all go into this one
	 * list, so a test can check both which events arrived and in what order.
	 */
	private final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());
	private final StorageListener listener = new StorageListener() {
		public void onError(StorageError error) { events.add(error); }
		// The map is copied when the callback runs, so the recorded entry keeps the contents that
		// were delivered at that moment.
		public void onGameUserDataLoaded(Map<String, String> data) { events.add(new HashMap<String, String>(data)); }
		public void onGameCommonDataLoaded() { events.add("GC"); }
	};
	/**
	 * A random nid per test instance keeps backend keys built from it apart between tests.
	 */
	private String bsbNid = "BSB|" + UUID.randomUUID();
	private UserStorage users;

	@Before
	public void setUp() throws Exception {
		Device.reset();
		Backend.register();
		users = new UserStorage(ctx);
		// The sync test later expects this user's first name and token list on the backend, and
		// the users test reads back its last name and aliases.
		users.set(new BSBProfileUser(bsbNid, "Ann", null, "Lee", null, null, null, null, null,
				Arrays.asList("BSB|1|tok"), null, Arrays.asList("ANDROID|a1")));
	}

	/**
	 * Passes only if set throws StorageException. If set returns instead, fail runs with the
	 * rejected key as its message.
	 */
	private void expectRefused(GameUserStorage store, String key, String value) throws Exception {
		try {
			store.set(key, value);
			fail(key);
		} catch (StorageException e) {
		}
	}

	@Test
	public void gameUserStorageSetsGetsDeletesAndLoadsInBatches() throws Exception {
		GameUserStorage store = StorageFactory.getUserGameStore(ctx, listener);
		assertTrue(store.set("GU_level", "7"));
		// The third argument marks the value as secret, but get still returns it as plain text.
		assertTrue(store.set("GU_secret", "s", true));
		assertTrue(store.mset(Collections.singletonMap("GU_a", "1")));
		assertEquals("7", store.get("GU_level", "0"));
		assertEquals("s", store.get("GU_secret", null));
		assertEquals("0", store.get("GU_none", "0"));
		store.delete("GU_level");
		store.mdelete(new ArrayList<String>(Arrays.asList("GU_secret")));
		// Deleting a key without the GU_ prefix must not throw. After all three deletes only GU_a
		// is left.
		store.delete("key");
		assertEquals(Collections.singleton("GU_a"), store.getAll().keySet());
		// Quote characters inside a key survive a set followed by a get.
		assertTrue(store.set("GU_say\"hi\"", "q"));
		assertEquals("q", store.get("GU_say\"hi\"", "0"));
		store.delete("GU_say\"hi\"");
		// The key was never set locally, so get has to fetch it from Backend.
		Backend.values.put("GU_remote", "7");
		assertEquals("7", store.get("GU_remote", "0"));

		// Length limits traced by slices of 2049 chars: a U_ prefix is refused; "GU_" plus 62
		// chars (65 in all) is refused; "GU_a;R" plus 33 (39) is refused but plus 32 (38) is
		// accepted; a key with two ";R" parts is refused; a 2049-char value is refused while 2048
		// chars is accepted.
		char[] big = new char[2049];
		Arrays.fill(big, 'x');
		String longText = new String(big);
		expectRefused(store, "U_level", "1");
		expectRefused(store, "GU_" + longText.substring(0, 62), "1");
		expectRefused(store, "GU_a;R" + longText.substring(0, 33), "1");
		expectRefused(store, "GU_a;Rb;Rc", "1");
		expectRefused(store, "GU_big", longText);
		assertTrue(store.set("GU_a;R" + longText.substring(0, 32), longText.substring(1)));

		Map<String, String> keys = new HashMap<String, String>();
		// Backend holds each value under the full key that StorageKeyUtil builds for game "shiva"
		// and this nid. loadData receives only the short names, each with a null value.
		for (int i = 0; i < 11; i++) {
			Backend.values.put(StorageKeyUtil.getUserGameStorageKey("shiva", bsbNid, "k" + i), "v" + i);
			keys.put("k" + i, null);
		}
		store.loadData(keys);
		assertTrue(Device.await(() -> !events.isEmpty()));
		// All 11 entries come back in the first callback map, keyed by the full key and not the
		// short name.
		Map<?, ?> loaded = (Map<?, ?>) events.get(0);
		assertEquals(11, loaded.size());
		String key10 = StorageKeyUtil.getUserGameStorageKey("shiva", bsbNid, "k10");
		assertEquals("v10", loaded.get(key10));
		// Loaded values are also written into the local store.
		assertEquals("v10", store.getAll().get(key10));
		events.clear();
		// GU_a already holds "1" locally, so the only callback reports "1" and not the "0" that
		// was passed in. Device.idle lets that callback finish before the list is compared.
		store.loadData(new HashMap<String, String>(Collections.singletonMap("GU_a", "0")));
		Device.idle();
		assertEquals(Arrays.asList(Collections.singletonMap("GU_a", "1")), events);

		// A value of 5,300,000 chars fills the store, so the next single set throws
		// StorageSpaceException.
		store.mset(Collections.singletonMap("GU_full", new String(new char[5300000])));
		try {
			store.set("GU_more", "1");
			fail();
		} catch (StorageSpaceException e) {
		}
	}

	@Test
	public void gameCommonStorageLoadsEncryptedOrTellsTheError() throws Exception {
		for (int i = 0; i < 11; i++) {
			// Common values sit on Backend under "G_shiva." plus the short name.
			Backend.values.put("G_shiva.c" + i, "common" + i);
		}
		GameCommonStorage common = StorageFactory.getGameCommonStorage(ctx, listener);
		// Twelve names are requested, and "cx" has no value on Backend.
		common.loadData(new ArrayList<String>(Arrays.asList("c0", "c1", "c2", "c3", "c4", "c5", "c6", "c7", "c8", "c9", "c10", "cx")));
		assertTrue(Device.await(() -> events.contains("GC")));
		assertEquals("common10", common.get("c10", null));
		// A name the backend did not return falls back to the default.
		assertEquals("d", common.get("cx", "d"));
		// Reads the stored row directly. The value is kept encrypted and decrypts to the plain
		// text, is_encrypt is 1, and is_dirty is 0 because the row came from the server.
		Cursor row = DBController.getInstance(ctx).getReadableDatabase().rawQuery(
				"SELECT value, is_encrypt, is_dirty FROM game_common WHERE key = ?", new String[] { "G_shiva.c10" });
		assertTrue(row.moveToFirst());
		assertNotEquals("common10", row.getString(0));
		assertEquals("common10", new StorageEncryptionUtil().decrypt(row.getString(0)));
		assertEquals(1, row.getInt(1));
		assertEquals(0, row.getInt(2));
		row.close();

		// A 200 response whose body is not JSON is reported as GC_ERROR.
		Backend.route("/api/gamecommon/", exchange -> standin.StandInServer.respond(exchange, 200, "not json"));
		common.loadData(new ArrayList<String>(Arrays.asList("c1")));
		assertTrue(Device.await(() -> events.contains(StorageListener.StorageError.GC_ERROR)));

		// With events cleared, a 500 response produces exactly one GC_ERROR and no "GC" marker.
		events.clear();
		Backend.route("/api/gamecommon/", exchange -> standin.StandInServer.respond(exchange, 500, "{}"));
		common.loadData(new ArrayList<String>(Arrays.asList("c1")));
		assertTrue(Device.await(() -> !events.isEmpty()));
		assertEquals(Arrays.asList(StorageListener.StorageError.GC_ERROR), events);
	}

	@Test
	public void statsStorageKeepsValidStats() throws Exception {
		StatsStorage stats = StorageFactory.getStatsStorage(ctx);
		// setPhylum returns the same object, so it can be passed straight to set.
		assertTrue(stats.set(new StatsObject("game", "level", "2024-01-02 03:04:05").setPhylum("won")));
		Map<String, String> rows = DBController.getInstance(ctx).getDirtyAll(DataTable.STATS);
		// The dirty stats key starts with the first name and the phylum, and the JSON value holds
		// the kingdom.
		assertTrue(rows.keySet().iterator().next().startsWith("game|won|"));
		assertTrue(rows.values().iterator().next().contains("\"kingdom\":\"level\""));
		DBController db = DBController.getInstance(ctx);
		String key = rows.keySet().iterator().next();
		// Inserting a key that already exists returns false. A bulk insert with one existing and
		// one new key also returns false, and an empty bulk returns true.
		assertFalse(db.insertKey(key, "{}", DataTable.STATS, false));
		Map<String, String> bulk = new java.util.LinkedHashMap<String, String>();
		bulk.put(key, "{}");
		bulk.put("game|new", "{}");
		assertFalse(db.insertBulk(bulk, DataTable.STATS, false));
		assertTrue(db.insertBulk(Collections.<String, String>emptyMap(), DataTable.STATS, false));
		// Each case must be refused when constructed: month 13, a date with no time part, and an
		// empty first argument.
		for (String[] bad : new String[][] { { "game", "2024-13-02 03:04:05" }, { "game", "2024-01-02" }, { "", "2024-01-02 03:04:05" } }) {
			try {
				new StatsObject(bad[0], "level", bad[1]);
				fail(bad[1]);
			} catch (StorageException e) {
			}
		}
	}

	@Test
	public void userStorageKeepsUsersAndFriends() throws Exception {
		SocialUser user = users.get(bsbNid);
		assertTrue(user instanceof BSBProfileUser);
		assertEquals("Lee", user.getLastName());
		assertEquals(Arrays.asList("ANDROID|a1"), user.getAliases());
		// Canonical ids for this nid are the user's alias list.
		assertEquals(Arrays.asList("ANDROID|a1"), users.getCanonicalIds(bsbNid));
		assertEquals(bsbNid, users.getNid("BSB"));
		// With no stored FB friends the result is an empty list, not null.
		assertEquals(Collections.emptyList(), users.getFriendIds("FB"));

		users.set(new FBUser("FB|9", null, null, null, null, null, null, null, null, null, null, null));
		// Friend ids are passed without a user. The sync test shows them pushed under the FB user
		// that was set just before.
		users.storeFriendIds(Arrays.asList("FB|1", "FB|2"));
		users.storeFriends(Arrays.asList((SocialUser) new FBUser("FB|2", "Bo", null, null, "bo", "01/02/1990", null, null, null, null, null, null)));
		List<String> ids = users.getFriendIds("FB");
		Collections.sort(ids);
		assertEquals(Arrays.asList("FB|1", "FB|2"), ids);
		// Two friend ids are stored but only one has a stored profile, so getFriends returns one
		// user.
		List<SocialUser> friends = users.getFriends(ids);
		assertEquals(1, friends.size());
		assertEquals("Bo", friends.get(0).getFirstName());
	}

	@Test
	public void syncServicePushesDirtyRowsOnlyWithAConnection() throws Exception {
		// This creates dirty rows in the user game, stats, user and friends tables.
		StorageFactory.getUserGameStore(ctx, listener).set("GU_synced", "yes");
		StorageFactory.getStatsStorage(ctx).set(new StatsObject("sync", "run", "2024-01-02 03:04:05"));
		users.set(new FBUser("FB|7", null, null, null, null, null, null, null, null, null, null, null));
		users.storeFriendIds(Arrays.asList("FB|8"));
		DBController db = DBController.getInstance(ctx);
		// Building the storage schedules an alarm that repeats every hour.
		assertEquals(AlarmManager.INTERVAL_HOUR, Shadows.shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE))
				.peekNextScheduledAlarm().interval);

		ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, firing the alarms pushes nothing and the one dirty game row
		// stays.
		Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
		Device.fireAlarms();
		assertEquals(1, db.getDirtyAll(DataTable.USER_GAME).size());

		// With the network restored, one round of alarms cleans all four tables.
		Shadows.shadowOf(connectivity).setActiveNetworkInfo(network);
		Device.fireAlarms();
		for (DataTable table : new DataTable[] { DataTable.USER, DataTable.USER_GAME, DataTable.STATS, DataTable.FRIENDS }) {
			assertEquals(table.toString(), Collections.emptyMap(), db.getDirtyAll(table));
		}
		assertEquals("Ann", Backend.values.get("U_" + bsbNid + ".fname"));
		// Lists reach Backend in their bracketed string form.
		assertEquals("[BSB|1|tok]", Backend.values.get("U_" + bsbNid + ".token"));
		assertEquals("[FB|8]", Backend.values.get("U_FB|7.friends"));
		assertEquals("yes", Backend.values.get("GU_synced"));
		assertTrue(Backend.stats.containsKey("sync.run.........@2024-01-02 03:04:05"));

		Map<String, String> many = new HashMap<String, String>();
		// Twenty-one dirty rows are pushed ten per request, giving batches of 10, 10 and 1. Half
		// the form size is taken as the entry count per request. The first response is not JSON,
		// so its 10 rows stay dirty.
		for (int i = 0; i < 21; i++) {
			many.put("GU_m" + i, "v");
		}
		StorageFactory.getUserGameStore(ctx, listener).mset(many);
		List<Integer> batches = Collections.synchronizedList(new ArrayList<Integer>());
		Backend.route("/api/gameuser/", exchange -> {
			batches.add(Backend.form(exchange).size() / 2);
			standin.StandInServer.respond(exchange, 200, batches.size() == 1 ? "not json" : "{\"values\":{}}");
		});
		Device.fireAlarms();
		assertEquals(Arrays.asList(10, 10, 1), batches);
		assertEquals(10, db.getDirtyAll(DataTable.USER_GAME).size());
	}

	@Test
	public void duckTypesRoundTrip() {
		List<Object> list = Arrays.asList((Object) "a|b", 5, 2.5f);
		// The list becomes a string and parses back equal, with the '|' inside "a|b" kept.
		assertEquals(list, DuckTypeConvertor.valueOf(DuckTypeConvertor.valueOf(list)));
		Map<Object, Object> map = new java.util.LinkedHashMap<Object, Object>();
		map.put("key", 1);
		map.put(2, true);
		// Maps are written in insertion order as "{k=v;k=v}", and parsing restores the key and
		// value types.
		assertEquals("{key=1;2=true}", DuckTypeConvertor.valueOf(map));
		assertEquals(map, DuckTypeConvertor.valueOf("{key=1;2=true}"));
		assertEquals(map.entrySet(), com.dalsavia.games.util.ducktype.IterableConvertor.valueOf("{key=1;2=true}"));
		Calendar date = Calendar.getInstance();
		// Calendar months start at 0, so 0 here is January.
		date.set(2024, 0, 2, 3, 4, 5);
		date.set(Calendar.MILLISECOND, 0);
		assertEquals("2024-01-02 03:04:05", DuckTypeConvertor.valueOf(date));
		assertEquals(date.getTime(), DuckTypeConvertor.valueOf("2024-01-02 03:04:05"));
		// The invalid date Feb 30 comes back unchanged as a string rather than being rolled into
		// March. Trailing text also stops the parse to a Date.
		assertEquals("2024-02-30 03:04:05", DuckTypeConvertor.valueOf("2024-02-30 03:04:05"));
		assertFalse(DuckTypeConvertor.valueOf("2024-01-02 03:04:05x") instanceof java.util.Date);
	}
}

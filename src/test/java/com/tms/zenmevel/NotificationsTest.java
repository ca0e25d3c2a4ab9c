/*
 * Covers push handling end to end. GcmHandler turns received pushes into a gift tally or a link
 * notification, and sends gift pushes through Backend. TimeBasedNotification posts an evening gift
 * reminder, and RefreshTokenService refreshes the GCM token and paces the server's message to
 * GcmHandler by a day factor and an hour window. The tests read the two preference files these
 * share, gifts and pacing, and set the device's hour by moving the default time zone rather than
 * the clock. AssetHost is registered again after each test because some tests swap its handler for
 * a failing one.
 */
package com.tms.zenmevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.google.android.gcm.GCMRegistrar;
import com.leanplum.Leanplum;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AssetHost;
import standin.Backend;
import standin.Device;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	private final Application ctx = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	private final SharedPreferences gifts = ctx.getSharedPreferences(GcmHandler.PREFS_NAME, Context.MODE_PRIVATE);
	private final SharedPreferences pacing = ctx.getSharedPreferences(RefreshTokenService.PREFS_NAME, Context.MODE_PRIVATE);
	/**
	 * Saved so restore can put back the zone that at() replaces.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		Device.reset();
		Backend.register();
		AssetHost.register();
	}

	@After
	public void restore() throws Exception {
		Device.idle();
		TimeZone.setDefault(zone);
		AssetHost.register();
	}

	/** Makes it half past the hour on the device's clock, by the time zone the code reads it in. */
	private static Calendar at(int hour) {
		long day = 24 * 3600000L;
		// The offset puts local time at hour:30 whatever the real clock says, and folding it into
		// (-12 h, 12 h] keeps it a valid zone offset. For example at 07:00 UTC, at(19) gives 19:30
		// - 07:00 = 12.5 h, folded to -11.5 h, which reads 19:30 on the previous day; so tests
		// take the day and year from the returned Calendar rather than assume today.
		long offset = Math.floorMod(hour * 3600000L + 1800000L - System.currentTimeMillis(), day);
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "device"));
		// Taken after the zone change, so its day and year are the ones the code under test sees.
		return Calendar.getInstance();
	}

	private void receive(String... extras) {
		Intent intent = new Intent("com.tms.zenmevel.GCMHandler");
		// Extras come as key, value pairs; an odd count runs past the end of the array.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		// onReceive is called directly, so the push is handled synchronously without any broadcast
		// dispatch.
		new GcmHandler().onReceive(ctx, intent);
	}

	private List<Notification> posted() {
		return shadowOf(notifications).getAllNotifications();
	}

	private static void run(Class<? extends IntentService> service, Intent intent) {
		// create, handleIntent and destroy run the service's work on the test thread, so its
		// results are in place when run returns.
		Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
	}

	private void notificationsOn(boolean on) {
		// The switch the tests flip to turn posting on or off for both the push handler and the
		// reminder.
		ctx.getSharedPreferences("Notification_Settings", Context.MODE_PRIVATE).edit().putBoolean("isNotificationOn", on).commit();
	}

	@Test
	public void giftPushesAddToTheTallyAndKeepTheFirstSenders() {
		receive("type", "gifts", "username", "Asha", "message", "sent a gift", "tittle", "Gift");
		receive("type", "gifts", "username", "Ravi", "count", "2");
		receive("type", "gifts", "username", "Mira");
		// 1 + 2 + 1: a gift push without a count adds one, and a count of "2" adds two.
		assertEquals(4, gifts.getInt("giftcount", 0));
		assertEquals(Arrays.asList("Asha", "", "Mira"),
				Arrays.asList(gifts.getString("user1", null), gifts.getString("user2", null), gifts.getString("user3", null)));
		assertEquals("Mira", gifts.getString("username", null));
		// Gift pushes only update the tally; none of them posts a notification.
		assertTrue(posted().isEmpty());
	}

	@Test
	public void broadcastPushOpensItsLinkUnlessNotificationsAreOff() {
		notificationsOn(false);
		receive("type", "broadcast", "uri", "https://example.org/news", "tittle", "News", "username", "Read it");
		assertTrue(posted().isEmpty());
		notificationsOn(true);
		// A broadcast without a uri posts nothing even with notifications on.
		receive("type", "broadcast", "tittle", "News", "username", "No link");
		assertTrue(posted().isEmpty());
		receive("type", "broadcast", "uri", "https://example.org/news", "tittle", "News", "username", "Read it");
		Notification notification = posted().get(0);
		assertEquals("News", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Read it", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		// Tapping the notification opens the pushed link with ACTION_VIEW.
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, opens.getAction());
		assertEquals("https://example.org/news", opens.getDataString());
	}

	@Test
	public void sendGcmMsgSendsTheGiftPushThroughTheBackend() {
		Backend.sent.clear();
		Leanplum.tracked.clear();
		new GcmHandler().sendGcmMsg(Arrays.asList("100000000007", "100000000009"), "Asha");
		Map<String, Object> sent = Backend.sent.get(0);
		assertEquals(Arrays.asList("100000000007", "100000000009"), sent.get("bsbKey"));
		Map<?, ?> message = (Map<?, ?>) sent.get("message");
		assertEquals("gifts", message.get("type"));
		assertEquals("Asha", message.get("username"));
		// Sending the gift push also tracks a gcm event with the value 1.0, then LogStates.
		assertEquals(Arrays.asList("gcm 1.0", "LogStates"), Leanplum.tracked);
	}

	@Test
	public void eveningReminderOnceADayWithGiftsAndNotificationsOn() {
		// The reminder's text is built from these: username, a space, then message.
		gifts.edit().putInt("giftcount", 2).putString("username", "Asha").putString("message", "sent a gift")
				.putString("tittle", "Gift").commit();
		Calendar now = at(19);
		run(TimeBasedNotification.class, new Intent());
		Notification notification = posted().get(0);
		assertEquals("Gift", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Asha sent a gift", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Shiva:The Time Bender", notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
		assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
		assertEquals(zenmevel.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// dayofYear marks the day the reminder went out; the second run on that same day posts
		// nothing.
		assertEquals(now.get(Calendar.DAY_OF_YEAR), gifts.getInt("dayofYear", -1));

		notifications.cancelAll();
		run(TimeBasedNotification.class, new Intent());
		assertTrue(posted().isEmpty());
	}

	@Test
	public void eveningReminderNeedsGiftsItsHourAndTheSettingAndGoesWithoutPictureWhenTheHostFails() throws Exception {
		// No gifts at 19:30, then gifts at 18:30 and at 20:30: none of these runs posts.
		at(19);
		run(TimeBasedNotification.class, new Intent());
		gifts.edit().putInt("giftcount", 1).commit();
		for (int hour : new int[] { 18, 20 }) {
			at(hour);
			run(TimeBasedNotification.class, new Intent());
		}
		at(19);
		notificationsOn(false);
		// Gifts and the right hour, but notifications off: still nothing.
		run(TimeBasedNotification.class, new Intent());
		assertTrue(posted().isEmpty());

		notificationsOn(true);
		// With the picture host answering 404 the reminder still posts, only without its big
		// picture.
		StandInServer.host(AssetHost.NAME, exchange -> StandInServer.respond(exchange, 404, ""));
		run(TimeBasedNotification.class, new Intent());
		assertNull(posted().get(0).extras.getParcelable(Notification.EXTRA_PICTURE));
	}

	@Test
	public void refreshServiceRefreshesTheTokenAndBroadcastsTheServersMessage() throws Exception {
		// ANDROID_ID becomes part of the backend key the refreshed token is stored under.
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		Calendar now = at(15);
		// The stored day is yesterday, so the run at 15:30 falls due.
		pacing.edit().putInt("day", now.get(Calendar.DAY_OF_YEAR) - 1).putInt("year", now.get(Calendar.YEAR)).commit();
		run(RefreshTokenService.class, new Intent().putExtra(RefreshTokenService.REFRESH_TOKEN, "100000000007"));
		// Polls until the service's background work has registered with GCM, the server's message
		// has reached GcmHandler as one gift, and the token entry is written.
		assertTrue(Device.await(() -> GCMRegistrar.isRegistered(ctx) && gifts.getInt("giftcount", 0) == 1
				&& ("[ANDROID|100000000002|" + GCMRegistrar.getRegistrationId(ctx) + "]")
						.equals(Backend.values.get("U_ANDROID|a1b2c3d4.token"))));
		assertEquals("Shiva", gifts.getString("user1", null));
		// After sending, the service stores today and the next pacing taken from the server's
		// message: factor 2, hours 15 to 16.
		assertEquals(Arrays.asList(now.get(Calendar.DAY_OF_YEAR), 2, 15, 16, "Free Gift:Shiva:The Time Bender"),
				Arrays.asList(pacing.getInt("day", 0), pacing.getInt("factor", 0), pacing.getInt("start_time", 0),
						pacing.getInt("end_time", 0), pacing.getString("tittle", null)));
	}

	/** Runs the refresh service at half past the hour; gives the broadcast it sent, or null. */
	private Intent pace(int hour, int day, int year, int factor, int start, int end) {
		// day and year are offsets from the date at() sets, so -1 means yesterday on the device's
		// clock.
		Calendar now = at(hour);
		pacing.edit().putInt("day", now.get(Calendar.DAY_OF_YEAR) + day).putInt("year", now.get(Calendar.YEAR) + year)
				.putInt("factor", factor).putInt("start_time", start).putInt("end_time", end).commit();
		// Cleared so sent() finds only this run's broadcast.
		shadowOf(ctx).clearBroadcastIntents();
		run(RefreshTokenService.class, new Intent());
		return sent();
	}

	/** The message broadcast to GcmHandler, or null. */
	private Intent sent() {
		for (Intent sent : shadowOf(ctx).getBroadcastIntents()) {
			if ("com.tms.zenmevel.GCMHandler".equals(sent.getAction())) {
				return sent;
			}
		}
		return null;
	}

	@Test
	public void pacingByFactorDaysInsideTheHours() throws Exception {
		Calendar now = at(10);
		// Hour 10 is before the 11 to 12 window, so nothing is sent.
		assertNull(pace(10, -1, 0, 1, 11, 12));
		// Hour 10 is after a 9 to 9 window, so nothing is sent.
		assertNull(pace(10, -1, 0, 1, 9, 9));
		// Inside the window, but only one day since the last send with factor 2: nothing is sent,
		// and the stored day is left as it was.
		assertNull(pace(10, -1, 0, 2, 10, 10));
		assertEquals(now.get(Calendar.DAY_OF_YEAR) - 1, pacing.getInt("day", 0));

		// A stored day of today with factor 0 is due, and hour 10 counts as inside a 10 to 10
		// window, so both ends of the window are inclusive.
		assertNotNull(pace(10, 0, 0, 0, 10, 10));
		assertEquals(Arrays.asList(now.get(Calendar.DAY_OF_YEAR), 2, 15, 16),
				Arrays.asList(pacing.getInt("day", 0), pacing.getInt("factor", 0), pacing.getInt("start_time", 0),
						pacing.getInt("end_time", 0)));

		pacing.edit().clear().commit();
		shadowOf(ctx).clearBroadcastIntents();
		// With no stored pacing, the first run only records today's day and year and sends
		// nothing.
		run(RefreshTokenService.class, new Intent());
		assertEquals(now.get(Calendar.DAY_OF_YEAR), pacing.getInt("day", 0));
		assertEquals(now.get(Calendar.YEAR), pacing.getInt("year", 0));
		assertNull(sent());

		// A stored date a year back sends nothing; afterwards the stored day is 1 and the year is
		// the current one.
		assertNull(pace(10, -1, -1, 1, 10, 10));
		assertEquals(Arrays.asList(1, now.get(Calendar.YEAR)), Arrays.asList(pacing.getInt("day", 0), pacing.getInt("year", 0)));
	}

	@Test
	public void withoutTheServersMessageTheLastSavedOneIsBroadcast() throws Exception {
		StandInServer.host(AssetHost.NAME, exchange -> StandInServer.respond(exchange, 404, ""));
		pacing.edit().putString("tittle", "Saved").putString("username", "Asha").commit();
		Intent sent = pace(16, -1, 0, 1, 15, 16);
		// The asset host's 404 leaves no server message, so the saved title and username go out as
		// a gift push with a fixed text; the factor is kept and the day is set to today.
		assertEquals(Arrays.asList("Saved", "Asha", "You Have A New Gift!!", "gifts"), Arrays.asList(sent.getStringExtra("tittle"),
				sent.getStringExtra("username"), sent.getStringExtra("message"), sent.getStringExtra("type")));
		assertEquals(1, pacing.getInt("factor", 0));
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), pacing.getInt("day", 0));

		// a message without its pacing counts as none
		StandInServer.host(AssetHost.NAME, exchange -> StandInServer.respond(exchange, 200,
				"{\"tittle\":\"New\",\"message\":\"m\",\"type\":\"gifts\",\"username\":\"Ravi\",\"factor\":3}"));
		// Without start_time and end_time the server's title New is ignored: the saved message is
		// sent and the pacing stays 1, 15, 16.
		assertEquals("Saved", pace(16, -1, 0, 1, 15, 16).getStringExtra("tittle"));
		assertEquals(Arrays.asList(1, 15, 16), Arrays.asList(pacing.getInt("factor", 0), pacing.getInt("start_time", 0),
				pacing.getInt("end_time", 0)));
	}
}

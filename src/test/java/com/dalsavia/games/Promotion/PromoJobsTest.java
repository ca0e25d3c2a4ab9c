/*
 * Drives each promotion job end to end. setUp registers the server hosts and seeds the game's five
 * actions and this user's values, init() has the shared PromoSingleton fetch and validate them,
 * and each test then fires one job. The test checks what the listener or page hears and what
 * reached BackendPromo, TinyUrlHost or the SMS host. Because the singleton is shared, tests call
 * init() again and wait for validation before anything else. Asynchronous results are awaited by
 * polling with the main looper idled in between, and a test that points a host at an error reply
 * registers the usual host again.
 */
package com.dalsavia.games.Promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.dalsavia.games.otp_ttr.EnterOTPDialog;
import com.tms.zenmevel.zenmevel;

import standin.Backend;
import standin.BackendPromo;
import standin.Device;
import standin.SmsGatewayHost;
import standin.StandInServer;
import standin.TinyUrlHost;

/**
 * The promotions' jobs, each from its entry, against the backend and URL shortener stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoJobsTest {

	/**
	 * Passed to init and used by referrer() to encrypt the referrer fields; the share test
	 * decrypts the link's aid with it too, so all of them must use the same value.
	 */
	static final String KEY = "YOUR_PROMO_SECRET";
	static final String STORE = "https://play.google.com/store/apps/details?id=";
	/**
	 * Static so it survives JUnit's new instance per test; setUp bumps it so each test gets its
	 * own id (bsb1, bsb2 and so on) and its own per-user BackendPromo values.
	 */
	static int users;

	Context context;
	String bsbId;
	final List<String> rewards = new ArrayList<String>();
	/**
	 * Records each outcome as text in arrival order, e.g. a reward of 5 as success 5; tests wait
	 * on the list's size to know a callback came.
	 */
	final PromoRewardListener listener = new PromoRewardListener() {
		public void onActionSuccess(Integer quantity) {
			rewards.add("success " + quantity);
		}

		public void onActionFailure() {
			rewards.add("failure");
		}
	};

	/**
	 * One action's JSON with reward 5, target 1 and a one-element geo array; values are spliced in
	 * unescaped, so none may hold a double quote.
	 */
	static String action(String aid, String info, String data, String start, String end, String geo) {
		return "{\"aid\":\"" + aid + "\",\"info\":\"" + info + "\",\"data\":\"" + data + "\",\"start_date\":\"" + start
				+ "\",\"end_date\":\"" + end + "\",\"geo\":[\"" + geo + "\"],\"reward\":5,\"target\":1}";
	}

	@Before
	public void setUp() throws Exception {
		Backend.register();
		BackendPromo.register();
		TinyUrlHost.register();
		SmsGatewayHost.register();
		context = RuntimeEnvironment.getApplication();
		bsbId = "bsb" + (++users);
		String other = "com.dalsavia.games.tango.shiva";
		// Of these five, only inv is expected to pass validation: old ended in 2000, geo is for US
		// rather than NA, app links to another package, and done is already in this user's
		// rewarded list.
		BackendPromo.config("shiva", "{\"freeSms\":7,\"actions\":["
				+ action("inv", "Invite|friends", STORE + "shiva.game", "01/01/2000", "31/12/2099", "NA") + ","
				+ action("old", "Invite|old", STORE + "shiva.game", "01/01/2000", "02/01/2000", "NA") + ","
				+ action("geo", "Invite|us", STORE + "shiva.game", "01/01/2000", "31/12/2099", "US") + ","
				+ action("app", "Install|app", STORE + other, "01/01/2000", "31/12/2099", "NA") + ","
				+ action("done", "Update|v2", STORE + "shiva.game", "01/01/2000", "31/12/2099", "NA") + "]}");
		Backend.values.put("G_shiva.vfmaxinvite", "3");
		// The update referral later appends inv here, giving [done, inv].
		BackendPromo.setValue("shiva", bsbId, "rewarded", "[done]");
		BackendPromo.setValue("shiva", bsbId, "inv", "2");
	}

	/**
	 * Polls up to 200 times 50 ms apart, about 10 seconds, idling the main looper each round so
	 * posted callbacks run; the last assert turns a timeout into a failure.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	PromoSingleton init() throws InterruptedException {
		// The same object on every call, so a second init in one test re-reads a referrer stored
		// since the first.
		final PromoSingleton promo = PromoSingleton.getInstance();
		promo.init(context, "shiva", bsbId, KEY, listener);
		waitFor(() -> promo.isDataValidated());
		return promo;
	}

	@Test
	public void initFetchesAndValidatesTheActions() throws Exception {
		PromoSingleton promo = init();
		assertEquals(1, promo.getTtrAdData().getActions().size());
		PromoAction invite = promo.getTtrAdData().getAction("inv");
		assertEquals(Integer.valueOf(2), invite.getCount());
		// 7 comes from the config's freeSms and 3 from the vfmaxinvite value set in setUp.
		assertEquals(7, promo.getMaxFreeSMS());
		assertEquals(3, promo.getMaxReciepent());
		assertTrue(PromoUtils.getDeviceId(context).startsWith("[MAC|"));
	}

	/** The referrer of a sender's link, as the store hands it to AdRefTracking. */
	static String referrer(String source, String sender) {
		PromoAES aes = new PromoAES();
		// bsb_r holds the sender's id and devid_r its device id list, both encrypted with KEY,
		// while gid stays plain; source picks the job: TMG_INVITE, TMG_INSTALL or TMG_UPDATE.
		return "utm_source=" + source + "&bsb_r=" + aes.encryptData(sender, KEY) + "&devid_r="
				+ aes.encryptData("[MAC|" + sender + "]", KEY) + "&gid=shiva&aid=" + aes.encryptData("inv", KEY);
	}

	@Test
	public void referralIsReportedAndRewarded() throws Exception {
		// The store's referrer broadcast for another user, bsbId plus s; idling lets the receiver
		// store it before init reads it.
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer("TMG_INVITE", bsbId + "s")));
		shadowOf(Looper.getMainLooper()).idle();
		init();
		waitFor(() -> rewards.size() == 1);
		assertEquals("success 5", rewards.get(0));
		// The referral is credited to the sender, whose inv count becomes 1.
		assertEquals("1", BackendPromo.value("shiva", bsbId + "s", "inv"));
		// The stored referrer is removed once reported, which is why the next cases write it
		// straight into the same preference.
		assertNull(context.getSharedPreferences("TTRPreferences", Context.MODE_PRIVATE).getString("TTRReferrer", null));

		// the same device again: the server refuses, the listener hears of the failure
		context.getSharedPreferences("TTRPreferences", Context.MODE_PRIVATE).edit().putString("TTRReferrer", referrer("TMG_INSTALL", bsbId + "s")).commit();
		init();
		waitFor(() -> rewards.size() == 2);
		assertEquals("failure", rewards.get(1));

		// an update is reported for this user and rewarded once
		context.getSharedPreferences("TTRPreferences", Context.MODE_PRIVATE).edit().putString("TTRReferrer", referrer("TMG_UPDATE", "")).commit();
		init();
		waitFor(() -> rewards.size() == 3);
		assertEquals("success 5", rewards.get(2));
		assertEquals("[done, inv]", BackendPromo.value("shiva", bsbId, "rewarded"));
	}

	@Test
	public void pageLoadsDataAndRedeemsWithTheOtpDetails() throws Exception {
		// Set before init so the page and the redeem carry these details; the final true is sent
		// as senderSimType=prepaid.
		PromoSingleton.setOTPInfo(context, "9876543210", "Airtel", "Delhi", true);
		PromoSingleton promo = init();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WebView webView = new WebView(activity);
		PromoUILinker linker = new PromoUILinker(promo.getTTREventHandler(), activity, webView, "shiva");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://assets.example/shiva/promo/index.html", shadowOf(webView).getLastLoadedUrl());
		assertTrue(linker.getJsData().contains("\"aid\":\"inv\""));
		assertEquals("9876543210", linker.getJsPhoneNumber());

		linker.jsFnCall(PromoSingleton.TTREVENT_REDEEM, "inv", 5);
		waitFor(() -> rewards.size() == 1);
		assertEquals("success 5", rewards.get(0));
		String redeem = BackendPromo.redeems.get(BackendPromo.redeems.size() - 1).toString();
		for (String sent : new String[] { "senderMsisdn=9876543210", "senderNwVendor=Airtel", "senderCity=Delhi",
				"senderSimType=prepaid", "senderBsbId=" + bsbId }) {
			assertTrue(redeem, redeem.contains(sent));
		}
		assertTrue(linker.getJsResponseData().contains(PromoStatusCode.TTRRESPONSE_REDEEM_SUCCESS));
		assertTrue(promo.getTtrAdData().getAction("inv").getRedeemed());

		// Same redeem again: the server answers 536, the listener hears failure and the page gets
		// the server's message.
		linker.jsFnCall(PromoSingleton.TTREVENT_REDEEM, "inv", 5);
		waitFor(() -> rewards.size() == 2);
		assertEquals("failure", rewards.get(1));
		assertTrue(linker.getJsResponseData().contains("536: This Activity has already been Redeemed."));

		// a reply without a status code is a failure too
		StandInServer.host("prod-web.example", exchange -> StandInServer.respond(exchange, 200, "{}"));
		linker.jsFnCall(PromoSingleton.TTREVENT_REDEEM, "inv", 5);
		waitFor(() -> rewards.size() == 3);
		Backend.register();
		assertEquals("failure", rewards.get(2));
		assertTrue(linker.getJsResponseData().contains(PromoStatusCode.TTRRESPONSE_REDEEM_FAILED));
	}

	@Test
	public void theLaunchersPageLoadsOnceValidatedAndItsRedeemRewardsTheGame() throws Exception {
		Device.reset();
		// The launcher's game id is 2, so its invite ceiling lives under G_2.
		Backend.values.put("G_2.vfmaxinvite", "3");
		zenmevel activity = Robolectric.buildActivity(zenmevel.class).setup().get();
		// The page is added as the newest child of the content view, hence the last child below.
		zenmevel.showPromotions();
		ViewGroup content = activity.findViewById(android.R.id.content);
		WebView page = (WebView) content.getChildAt(content.getChildCount() - 1);
		assertTrue(page.getSettings().getJavaScriptEnabled());
		PromoUILinker linker = (PromoUILinker) shadowOf(page).getJavascriptInterface("Promo");
		assertEquals("2", linker.getJsGameId());
		// the launcher's BSB login starts the promotions; their validated actions reach the page
		assertTrue(Device.await(() -> linker.getJsData() != null && linker.getJsData().contains("\"aid\":\"update1\"")));
		assertEquals("https://assets.example/shiva/promo/index.html", shadowOf(page).getLastLoadedUrl());

		// This redeem is passed on to the game engine rather than to a test listener.
		linker.jsFnCall(PromoSingleton.TTREVENT_REDEEM, "update1", 20);
		assertTrue(Device.await(() -> Cocos2dxHelper.engineCalls.contains("onActionSuccess 20")));
		activity.onBackPressed();
		assertEquals(-1, content.indexOfChild(page));
		assertFalse(activity.isFinishing());
		Device.idle();
	}

	@Test
	public void shareLinkIsShortenedOrHandedBackLong() throws Exception {
		PromoSingleton promo = init();
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		promo.getTTREventHandler().onTTREvent(PromoSingleton.TTREVENT_SHARE, "inv", page, 0);
		waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
		// The share starts an activity whose EXTRA_INTENT carries the text, here the shortened
		// link.
		Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://tinyurl.com/"));
		String link = TinyUrlHost.links.get(TinyUrlHost.links.size() - 1);
		// The referrer is URL-encoded inside the store link, and a share link's source is
		// TMG_INSTALL.
		assertTrue(link.startsWith(STORE + "shiva.game&referrer=utm_source%3DTMG_INSTALL%26bsb_r%3D"));
		// Skips the 9 characters of referrer=, decodes the rest and splits it; aid is still
		// encrypted with KEY.
		String aid = PromoUtils.splitQuery(URLDecoder.decode(link.substring(link.indexOf("referrer=") + 9), "UTF-8")).get("aid");
		assertEquals("inv", new PromoAES().decryptData(aid, KEY));

		final String[] got = new String[2];
		PromoSingleton.PromoShortUrlNotifier notifier = (result, url) -> {
			got[0] = String.valueOf(result);
			got[1] = url;
		};
		// With the shortener failing with 500, the notifier is expected to get false and the long
		// link back unchanged.
		StandInServer.host("tinyurl.com", exchange -> StandInServer.respond(exchange, 500, "text/plain", "Error".getBytes()));
		new PromoShortUrlEncoder(notifier).execute(link);
		waitFor(() -> got[0] != null);
		assertEquals("false", got[0]);
		assertEquals(link, got[1]);
		TinyUrlHost.register();
	}

	@Test
	public void bulkSendIsToldAsSuccess() throws Exception {
		init();
		final List<String> told = new ArrayList<String>();
		// One recipient and the message hi for inv; the sender's id goes in through
		// PromoSenderInfo, an inner class built from this messenger, before execute.
		PromoMessenger messenger = new PromoMessenger(null, "shiva", "shiva", "inv", Arrays.asList("9876543211"), "hi",
				new PromoMessenger.PromoMessageResponseHandler() {
					public void onResponseSuccess(PromoMessengerResponse response) {
						told.add("success " + response.getSuccessfulMsisdns());
					}

					public void onResponseFailed(PromoMessengerResponse response) {
						told.add("failed");
					}
				});
		PromoMessenger.PromoSenderInfo sender = messenger.new PromoSenderInfo();
		sender.setBsbID(bsbId);
		messenger.setSenderInfo(sender);
		messenger.execute();
		waitFor(() -> !told.isEmpty());
		assertEquals("[success [9876543211]]", told.toString());
	}

	/** The phone's contacts. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Rows follow the caller's projection, which must therefore have exactly two columns,
			// name then number, or MatrixCursor rejects the row; selection and order are ignored.
			MatrixCursor cursor = new MatrixCursor(projection);
			// The space lets the invite check that numbers are sent with it removed, as
			// 9876543211.
			cursor.addRow(new Object[] { "Ravi", "98765 43211" });
			cursor.addRow(new Object[] { "Meena", "9876543212" });
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void inviteBySmsGoesToTheChosenContacts() throws Exception {
		// the number as the phone login hands it on, with the country prefix
		PromoSingleton.setOTPInfo(context, "919876543210", "Airtel", "Delhi", true);
		PromoSingleton promo = init();
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		promo.getTTREventHandler().onTTREvent(PromoSingleton.TTREVENT_INVITE, "inv", page, 0);
		Intent senderIntent = shadowOf(page).getNextStartedActivity();
		PromoSenderActivity sender = Robolectric.buildActivity(PromoSenderActivity.class, senderIntent).setup().get();
		// The 91 prefix of the stored OTP number is dropped for display.
		assertEquals("9876543210", sender.number.getText().toString());
		sender.name.setText("Asha");
		// Five digits fail the 10-digit rule, so only a toast appears.
		sender.number.setText("98765");
		sender.confirmBtn.performClick();
		assertEquals("Please fill in name and 10 digit number", ShadowToast.getTextOfLatestToast());
		// a number not verified yet goes through the OTP dialog first
		sender.number.setText("9000000001");
		sender.confirmBtn.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// An unverified number opens the OTP dialog and starts nothing yet.
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof EnterOTPDialog);
		assertNull(shadowOf(sender).getNextStartedActivity());
		sender.onOTPEnter(true, "919000000001", "Airtel", "Delhi", true);
		assertEquals("9000000001", sender.getVerifiedPhone());
		// Drops whatever the OTP step started, so the next read gets the screen the confirm click
		// opens.
		shadowOf(sender).getNextStartedActivity();
		sender.number.setText("9000000001");
		sender.confirmBtn.performClick();
		Intent contactsIntent = shadowOf(sender).getNextStartedActivity();
		assertEquals(PromoContactsActivity.class.getName(), contactsIntent.getComponent().getClassName());

		// Registered before the contacts screen is built, since that screen reads the contacts
		// during setup.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		PromoContactsActivity contacts = Robolectric.buildActivity(PromoContactsActivity.class, contactsIntent).setup().get();
		ListView list = contacts.contactsList;
		assertEquals(2, list.getCount());
		list.setItemChecked(0, true);
		list.setItemChecked(1, true);
		// Count taken before inviting, so the two new texts are found by index.
		int texts = BackendPromo.texts.size();
		contacts.inviteBtn.performClick();
		waitFor(() -> contacts.isFinishing());
		assertEquals(texts + 2, BackendPromo.texts.size());
		String text = BackendPromo.texts.get(texts).get("text");
		// The message is msg, then the sender's name and the short link, with nothing between.
		assertTrue(text, text.startsWith("msgAshahttp://tinyurl.com/"));
		assertEquals("9876543211", BackendPromo.texts.get(texts).get("msisdn"));
		// Two texts out of 7 free leaves 5, both locally and on the server.
		assertEquals(5, promo.getMaxFreeSMS());
		assertEquals("5", BackendPromo.value("shiva", bsbId, "messagesleft"));
	}
}

/*
 * Runs the whole app once for inspection rather than assertion. It registers the host handlers,
 * launches zenmevel and sends an install-referrer broadcast, then pumps the main looper and queued
 * services for about five seconds. It then walks through a Facebook login with an achievement
 * story, the promotions page and a phone login by SMS, printing each subsystem's state along the
 * way. Several stages wait with Device.await for the work they started, and the prints read the
 * same static recorders the other tests assert on.
 */
package com.tms.zenmevel;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cydefen.sdk.Session;
import com.cydefen.sdk.SessionFactory;
import com.dalsavia.games.Promotion.PromoSingleton;
import com.dalsavia.games.Promotion.PromoUILinker;
import com.dalsavia.games.Promotion.PromoUtils;
import com.dalsavia.games.social.impl.phone.Phone;
import com.dalsavia.games.storage.DBController;
import com.facebook.FacebookGraph;
import com.google.analytics.tracking.android.CampaignTrackingReceiver;
import com.google.analytics.tracking.android.Log;
import com.google.android.gcm.GCMRegistrar;
import com.leanplum.Leanplum;
import com.tms.LoginWork.LoginWork;
import com.tms.zenmevel.coop.CoopBridge;

import java.util.Arrays;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.AdCallbackHost;
import standin.AdConfigHost;
import standin.AssetHost;
import standin.Backend;
import standin.BackendPromo;
import standin.Device;
import standin.Events;
import standin.GoogleUrlShortenerHost;
import standin.Person;
import standin.SmsGatewayHost;
import standin.TinyUrlHost;

/**
 * The README's start: launches the application and the launcher activity under Robolectric, with
 * the stand-ins of stubs/, lets the work that they start run, and prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Hosts are registered before the activity is built, so requests started during launch
		// find them.
		Backend.register();
		AssetHost.register();
		// The coop campaign's tournament total and the most contacts per promotion invite, which the
		// game's operators create on the backend.
		Backend.values.put("GT_shiva_666.winter1", "0");
		Backend.values.put("G_2.vfmaxinvite", "3");
		BackendPromo.register();
		TinyUrlHost.register();
		GoogleUrlShortenerHost.register();
		System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
		AdConfigHost.register();
		AdCallbackHost.register();
		SmsGatewayHost.register();
		zenmevel activity = Robolectric.buildActivity(zenmevel.class).setup().get();
		// the store's broadcast after an install through an ad network's link
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=inmobi&utm_content=start&utm_term=app"));
		// 50 rounds of 100 ms, each idling the main looper and running queued services, give the
		// launch work and the referrer broadcast about 5 s to progress.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			Device.runServices();
		}
		// The result of this wait is not checked; if it runs out, the line below prints a null id.
		Device.await(() -> activity.getSharedPreferences("PREFS_REFERENCE", Context.MODE_PRIVATE).getString("bsbkey", null) != null);
		System.out.println("BSB login: id=" + activity.getSharedPreferences("PREFS_REFERENCE", Context.MODE_PRIVATE).getString("bsbkey", null)
				+ " stored BSB user=" + DBController.getInstance(activity).getNid("BSB")
				+ " GCM registration=" + GCMRegistrar.getRegistrationId(activity));
		// the player, signed in to Facebook on the device (two friends, one of whom plays), taps the
		// game's Facebook login, then unlocks an achievement
		FacebookGraph.addUser("1001", false, "first_name", "Ann", "last_name", "Lee", "birthday", "12/31/1990", "email", "ann@example.com");
		FacebookGraph.addUser("1002", true, "first_name", "Bob");
		FacebookGraph.addUser("1003", false, "first_name", "Cy");
		FacebookGraph.befriend("1001", "1002", "1003");
		FacebookGraph.signInAs("1001");
		LoginWork loginWork = activity.getLoginWork();
		loginWork.behaviour = true;
		// The login runs against the user signed in above, 1001.
		zenmevel.facebookLogin();
		loginWork.ogUrl = "https://prod-web.example/og/achievement_1";
		loginWork.publishGame();
		// Waits for both the published story and the backend's alias entry for Facebook user 1001
		// before printing them.
		Device.await(() -> !FacebookGraph.actions.isEmpty() && Backend.values.containsKey("U_FB|1001.aliases"));
		com.facebook.Session facebook = com.facebook.Session.getActiveSession();
		System.out.println("facebook: session=" + facebook.getState() + " permissions=" + facebook.getPermissions()
				+ " stories=" + FacebookGraph.actions + " linked to " + Backend.values.get("U_FB|1001.aliases"));
		System.out.println("alarms fired, services run: " + Device.fireAlarms());
		System.out.println("launcher activity: " + activity.getClass().getName() + " resumed=" + activity.isResumed());
		System.out.println("game package: " + Cocos2dxHelper.getCocos2dxPackageName());
		System.out.println("calls into the game engine: " + Cocos2dxHelper.engineCalls);
		System.out.println("analytics events: " + Leanplum.tracked);
		System.out.println("analytics log: " + Log.messages);
		System.out.println("coop campaign: ready=" + CoopBridge.isCoopConfigReady() + " active=" + CoopBridge.isCoopPresent()
				+ " days left=" + CoopBridge.getEndDate() + " game progress=" + CoopBridge.getGameProgress()
				+ " files=" + Arrays.toString(activity.getFilesDir().list()));
		System.out.println("backend values: " + Backend.values);
		System.out.println("backend stats: " + Backend.stats);
		System.out.println("backend notifications: " + Backend.sent);
		PromoSingleton promo = PromoSingleton.getInstance();
		System.out.println("promotions: validated=" + promo.isDataValidated() + " actions=" + promo.getTtrAdData()
				+ " free SMS=" + promo.getMaxFreeSMS() + " max recipients=" + promo.getMaxReciepent() + " redeems="
				+ BackendPromo.redeems + " texts=" + BackendPromo.texts);
		// the player opens the game's promotions page
		zenmevel.showPromotions();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The promotions page is taken to be the last child added to the content view, and it must
		// be a WebView for the cast.
		WebView page = (WebView) content.getChildAt(content.getChildCount() - 1);
		// Loading happens after showPromotions returns, so the URL is awaited.
		Device.await(() -> Shadows.shadowOf(page).getLastLoadedUrl() != null);
		System.out.println("promotions page: loaded " + Shadows.shadowOf(page).getLastLoadedUrl() + " with "
				+ ((PromoUILinker) Shadows.shadowOf(page).getJavascriptInterface("Promo")).getJsData());
		Session session = SessionFactory.getSession();
		System.out.println("session: initialized=" + session.isInitialized() + " version=" + session.getVersion()
				+ " environment=" + session.getEnvironmentName());
		System.out.println("install referrer to analytics: " + CampaignTrackingReceiver.referrers);
		System.out.println("ad network callbacks: " + AdCallbackHost.calls);
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Every notification posted during the run, shown as title and text.
		for (Notification posted : Shadows.shadowOf(notifications).getAllNotifications()) {
			System.out.println("notification: " + posted.extras.get(Notification.EXTRA_TITLE) + " - "
					+ posted.extras.get(Notification.EXTRA_TEXT));
		}
		System.out.println("gift pool: " + activity.getSharedPreferences(GcmHandler.PREFS_NAME, Context.MODE_PRIVATE).getAll());
		// The phone login: the person enters a number, the gateway sends the code, its SMS arrives.
		Events phoneLogin = new Events();
		Phone phone = new Phone(activity, phoneLogin);
		phone.login();
		Person.enterNumber("9876543210", 1, 4);
		// The gateway's message list fills once the code has been sent.
		Device.await(() -> !SmsGatewayHost.messages.isEmpty());
		for (Map<String, String> sms : SmsGatewayHost.messages) {
			System.out.println("SMS gateway: from " + sms.get("from") + " to " + sms.get("to") + ": " + sms.get("text"));
		}
		// The received SMS is handed to the activity; idling the main looper lets the login finish
		// before the result is printed.
		SmsGatewayHost.deliver(activity);
		ShadowLooper.idleMainLooper();
		System.out.println("phone login: " + phoneLogin.list + " user=" + phone.getCurrentUser().getNid() + " OTP info="
				+ activity.getSharedPreferences(PromoUtils.TTROTP_SETTINGS, Context.MODE_PRIVATE).getAll());
		// Billing activity is read back from the log entries tagged GOOGLEPLAY.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GOOGLEPLAY")) {
			System.out.println("billing: " + item.msg);
		}
	}
}

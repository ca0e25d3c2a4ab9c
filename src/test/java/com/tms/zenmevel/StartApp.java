package com.tms.zenmevel;

import com.google.analytics.tracking.android.Log;
import com.leanplum.Leanplum;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.dalsavia.games.Promotion.PromoSingleton;

import standin.Backend;
import standin.BackendPromo;
import standin.GoogleUrlShortenerHost;
import standin.TinyUrlHost;

/**
 * The README's start: launches the application and the launcher activity under Robolectric, with
 * the stand-ins of stubs/, lets the work that they start run, and prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Backend.register();
		BackendPromo.register();
		TinyUrlHost.register();
		GoogleUrlShortenerHost.register();
		System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
		zenmevel activity = Robolectric.buildActivity(zenmevel.class).setup().get();
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		System.out.println("launcher activity: " + activity.getClass().getName() + " resumed=" + activity.isResumed());
		System.out.println("game package: " + Cocos2dxHelper.getCocos2dxPackageName());
		System.out.println("calls into the game engine: " + Cocos2dxHelper.engineCalls);
		System.out.println("analytics events: " + Leanplum.tracked);
		System.out.println("analytics log: " + Log.messages);
		System.out.println("backend values: " + Backend.values);
		System.out.println("backend stats: " + Backend.stats);
		System.out.println("backend notifications: " + Backend.sent);
		PromoSingleton promo = PromoSingleton.getInstance();
		System.out.println("promotions: validated=" + promo.isDataValidated() + " actions=" + promo.getTtrAdData()
				+ " free SMS=" + promo.getMaxFreeSMS() + " redeems=" + BackendPromo.redeems + " texts=" + BackendPromo.texts);
	}
}

/*
 * Launcher activity that starts the game's Java side and bridges the game engine to payments,
 * logins, analytics and a promotions page. onCreate stores the instance in a static field that the
 * static bridge methods read, so none of them may run before it. Calls into the engine go through
 * Cocos2dxHelper.callEngine as one command string, with any argument after a space. Analytics
 * calls go straight to Leanplum.
 */
package com.tms.zenmevel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalsavia.games.Promotion.PromoRewardListener;
import com.dalsavia.games.Promotion.PromoSingleton;
import com.dalsavia.games.Promotion.PromoUILinker;
import com.dalsavia.games.client.model.KeyValueModel;
import com.dalsavia.games.social.exceptions.IncompleteConfigException;
import com.dalsavia.games.social.impl.bsbprofile.BSB;
import com.dalsavia.games.social.impl.facebook.Facebook;
import com.dalsavia.games.social.impl.facebook.FacebookScope;
import com.leanplum.Leanplum;
import com.tms.LoginWork.BSBLoginAsyncTask;
import com.tms.LoginWork.LoginWork;
import com.tms.zenmevel.coop.CoopCompareNSetCallbacks;
import com.tms.zenmevel.coop.CoopInitializerAsynctask;
import com.tms.zenmevel.coop.errorCode;
import com.tms.zenmevel.gplay.GPlayPayments;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * The launcher activity: it starts the game's Java side and is the bridge between the game engine,
 * analytics and the parts that call back into the game.
 */
public class zenmevel extends Cocos2dxActivity implements PromoRewardListener, CoopCompareNSetCallbacks {

	/**
	 * The static methods below dereference this field and throw NullPointerException while it is
	 * null.
	 */
	private static zenmevel activity;
	public static String skuid;
	private LoginWork loginWork;
	private Facebook facebook;
	/** The promotions page over the game, while it shows. */
	private WebView promoPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned first so that work started later in onCreate can already reach the activity
		// through the static methods.
		activity = this;
		Cocos2dxHelper.init(this);
		GPlayPayments.setupGooglePlaybilling(this);
		loginWork = new LoginWork(this, ShivaUser.getInstance());
		loginWork.setog("");
		try {
			// The BSB network must be on loginWork before the BSB login task runs. An incomplete
			// config is only printed, and startup goes on.
			loginWork.setBSBNetwork(new BSB(getApplicationContext(), loginWork));
		} catch (IncompleteConfigException e) {
			e.printStackTrace();
		}
		try {
			facebook = new Facebook(this, loginWork, Arrays.asList(FacebookScope.FB_EMAIL,
					FacebookScope.FB_USER_BIRTHDAY, FacebookScope.FB_PUBLISH_ACTIONS));
		} catch (IncompleteConfigException e) {
			e.printStackTrace();
		}
		BSBLoginAsyncTask bsbLogin = new BSBLoginAsyncTask();
		bsbLogin.setLoginWork(loginWork);
		bsbLogin.execute();
		// With a files dir of /data/files, this hands the initializer /data/files/coop.json,
		// coop.plist and coop.png. The activity takes both its success and failure callbacks.
		String coop = getFilesDir() + "/coop";
		new CoopInitializerAsynctask(this, this, coop + ".json", coop + ".plist", coop + ".png").execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// GPlayPayments sees every result first; only results it does not claim reach the default
		// handling.
		if (!GPlayPayments.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static Activity getActivity() {
		return activity;
	}

	/** The logins and the Facebook publishing that the game asks for. */
	public LoginWork getLoginWork() {
		return loginWork;
	}

	/** The game's Facebook login: LoginWork gets the Facebook network and logs in with it. */
	public static void facebookLogin() {
		activity.loginWork.setFacebookNetwork(activity.facebook);
		activity.loginWork.login();
	}

	/**
	 * The game's promotions: the page at promo_url over the game, with a PromoUILinker as its
	 * JavaScript interface "Promo"; Back takes the page away.
	 */
	public static void showPromotions() {
		// Views must be built and added on the UI thread, and the engine may call this method from
		// another thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PromoSingleton promo = PromoSingleton.getInstance();
				WebView page = new WebView(activity);
				page.getSettings().setJavaScriptEnabled(true);
				// Script on the page reaches the linker as the global object Promo.
				page.addJavascriptInterface(new PromoUILinker(promo.getTTREventHandler(), activity, page, LoginWork.GAMEID), "Promo");
				activity.addContentView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				activity.promoPage = page;
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back removes the promotions page and forgets it; the default Back runs only when no page
		// is showing.
		if (promoPage != null) {
			((ViewGroup) promoPage.getParent()).removeView(promoPage);
			promoPage = null;
		} else {
			super.onBackPressed();
		}
	}

	public void logEvent(String event) {
		Leanplum.track(event);
	}

	public static void logEventWithSingleParameter(String event, double value) {
		Leanplum.track(event, value);
	}

	public static void logEventWithParametersStatic(String event, String param, String value) {
		Map<String, String> params = new HashMap<String, String>();
		// For example, ("level", "3") is tracked with the map {level=3}.
		params.put(param, value);
		Leanplum.track(event, params);
	}

	public static void LogStates() {
		Leanplum.track("LogStates");
	}

	public static void fbLoginChange() {
		Cocos2dxHelper.callEngine("fbLoginChange");
	}

	public static void callToFileCallBack() {
		Cocos2dxHelper.callEngine("callToFileCallBack");
	}

	public static void onConsumed(String sku) {
		// For example, onConsumed("gem") sends "onConsumed gem".
		Cocos2dxHelper.callEngine("onConsumed " + sku);
	}

	@Override
	public void onActionSuccess(Integer quantity) {
		// A quantity of 5 gives "onActionSuccess 5"; null gives "onActionSuccess null".
		Cocos2dxHelper.callEngine("onActionSuccess " + quantity);
	}

	@Override
	public void onActionFailure() {
		Cocos2dxHelper.callEngine("onActionFailure");
	}

	@Override
	public void onSucess(KeyValueModel model) {
		// The model is dropped; the engine only learns that the coop request succeeded.
		Cocos2dxHelper.callEngine("onCoopSucess");
	}

	@Override
	public void onFailure(errorCode FailCode) {
		// The constant's name is appended, for example "onCoopFailure No_Internet".
		Cocos2dxHelper.callEngine("onCoopFailure " + FailCode);
	}
}

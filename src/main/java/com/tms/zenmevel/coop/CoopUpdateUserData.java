/*
 * Writes one user sub-key and value to a remote game-user service and reports whether the write
 * succeeded. setUserData reads the game id from a string resource looked up by name, then reads a
 * stored key from private shared preferences through getBsbId. It joins these into a composite key
 * and sends it through GameuserApi.set. It returns true only for a STORE_WRITE_OK result, and
 * false when no key is stored or an ApiException is thrown.
 */
package com.tms.zenmevel.coop;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dalsavia.games.client.GameuserApi;
import com.dalsavia.games.client.model.StoreResultModel;
import com.tms.zenmevel.logger.DebugLogger;
import com.wordnik.swagger.ApiException;

public class CoopUpdateUserData {
	private static final String TAG = "CoopUpdateUserData";
	private static String GAME_ID;
	private static Activity activity;

	/**
	 * Returns null when no "bsbkey" entry exists, which makes setUserData return false. It also
	 * overwrites the static activity field on every call.
	 */
	private static String getBsbId(Activity activity) {
		CoopUpdateUserData.activity = activity;
		SharedPreferences prefs = CoopUpdateUserData.activity
				.getSharedPreferences("PREFS_REFERENCE", Context.MODE_PRIVATE);
		return prefs.getString("bsbkey", null);
	}

	public static boolean setUserData(String keys, String value, Activity activity) {

		int resID = activity.getApplicationContext().getResources().getIdentifier("BGS_game_id", "string",
				activity.getApplicationContext().getPackageName());
		GAME_ID = activity.getApplicationContext().getResources().getString(resID);
		DebugLogger.LogEvents(TAG, "setUserData");
		GameuserApi gameUserApi = new GameuserApi();

		gameUserApi.setBasePath("https://prod-web.mbiux.com/api");

		String bsbkey = getBsbId(activity);

		// Example: GAME_ID "42", bsbkey "abc" and keys "score" give the remote key
		// "GU_42_abc.score".
		String key;
		if (bsbkey != null)
			key = "GU_" + GAME_ID + "_" + bsbkey;
		else
			return false;

		DebugLogger.LogEvents(TAG, "the key is: " + key + "the subkey is: " + keys + "the value stored against it: " + value);

		try {
			DebugLogger.LogEvents(TAG, "the key being stored as " + key + "." + keys);

			StoreResultModel srm = gameUserApi.set(key + "." + keys, value);

			DebugLogger.LogEvents(TAG, srm.toString());

			// The result is compared ignoring case, so "store_write_ok" also counts as success.
			if (srm.getResult().equalsIgnoreCase("STORE_WRITE_OK")) {
				DebugLogger.LogEvents(TAG, "Sucess");
				return true;
			} else {
				return false;
			}

		} catch (ApiException e) {
			e.printStackTrace();
			return false;
		}
	}
}

/*
 * A background worker refreshes a device token and then, at most once per configured span of days,
 * broadcasts a notification message. onHandleIntent needs a non-blank storage base path from
 * config. It builds the BSB client with this service as its listener, asks it to refresh, and then
 * calls broadcastMessage. broadcastMessage keeps its throttle state (day, year, factor, hour
 * window) in the PREFS_NAME preferences. When a send is due, buildMessage fetches JSON through
 * getJson into the shared message Bundle, and saveMessage stores its text fields as the fallback
 * for later failed fetches. onUpdateUser stores generated tokens through mUserStorageToken, which
 * onHandleIntent must have created first.
 */
package com.tms.zenmevel;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalsavia.games.social.DeviceNetworks;
import com.dalsavia.games.social.SocialNetwork;
import com.dalsavia.games.social.SocialNetworkID;
import com.dalsavia.games.social.SocialNetworkListener;
import com.dalsavia.games.social.exceptions.IncompleteConfigException;
import com.dalsavia.games.social.impl.bsbprofile.BSB;
import com.dalsavia.games.social.userstorage.UserStorageToken;
import com.dalsavia.games.social.util.ConfigReader;
import com.dalsavia.games.social.util.Logger;
import com.dalsavia.games.social.util.UserKey;
import com.wordnik.swagger.ApiException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class RefreshTokenService extends IntentService implements SocialNetworkListener {

	public static final int NOTIFICATION_ID = 1;
	/**
	 * Preferences file shared by broadcastMessage and saveMessage: it holds the throttle counters
	 * and the last good message text.
	 */
	public static final String PREFS_NAME = "GCM_SERVICE";
	/**
	 * Intent extra key whose value onHandleIntent copies into bsbID.
	 */
	public static final String REFRESH_TOKEN = "REFRESH_TOKEN";
	
	private BSB mBSB;
	private UserStorageToken mUserStorageToken;
	private Bundle message;
	NotificationCompat.Builder builder;

	String bsbID = null;

	public RefreshTokenService() {
		super("RefreshTokenService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("RefreshTokenService", "intent recieved");
		
		// The extra is stored before any config check, so it is set even when the method returns
		// early below.
		bsbID = intent.getStringExtra(REFRESH_TOKEN);
		
		String basePath = ConfigReader.getString(getApplicationContext(),
				"BGS_storage_base_path");
		// Without a base path no UserStorageToken can be built, so the whole run, including the
		// broadcast, is skipped.
		if (StringUtils.isBlank(basePath)) {
			Logger.logi("Refresh Token",
					"basepath can not be found in xml");
			return;
		}
		
		// Both objects must exist before refreshToken, because listener callbacks such as
		// onUpdateUser use mUserStorageToken.
		try {
			mBSB = new BSB(getApplicationContext(), RefreshTokenService.this);
			mUserStorageToken = new UserStorageToken(basePath);
		} catch (IncompleteConfigException e) {
			e.printStackTrace();
			return;
		}
		
		// The result is only logged: the broadcast step runs whether or not the refresh succeeded.
		boolean refresh = mBSB.refreshToken();
		
		if (refresh) {
			Log.d("GCM token updated", "updated token true");
		} else {
			Log.d("GCM token update failed", "need to retry?");
		}
		
		// A fresh Bundle per intent, so buildMessage and the fallback never see fields left from
		// an earlier run.
		message = new Bundle();
		broadcastMessage();

	}

	/**
	 * Sends only when at least factor days have passed since the stored day and the current hour
	 * is inside the stored window. Example: day 100 and factor 3 give a first send on day 103.
	 */
	private void broadcastMessage() {

		SharedPreferences settings = getApplicationContext()
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Defaults apply before any fetched message has been saved: a gap of one day and a window
		// of hours 15 to 16 inclusive.
		int factor = settings.getInt("factor", 1);
		int day = settings.getInt("day", -1);
		int year = settings.getInt("year", -1);
		int start_time = settings.getInt("start_time", 15);
		int end_time = settings.getInt("end_time", 16);

		Calendar localCalendar = Calendar.getInstance(TimeZone.getDefault());
		int CurrentDayOfYear = localCalendar.get(Calendar.DAY_OF_YEAR);
		int CurrentYear = localCalendar.get(Calendar.YEAR);
		int hour = localCalendar.get(Calendar.HOUR_OF_DAY);

		Log.v("the current day of year", "" + CurrentDayOfYear);
		Log.v("current year", "" + CurrentYear);
		Log.v("year", "" + year);
		Log.v("day", "" + day);
		Log.v("factor", "" + factor);

		// first run: remember today; new year: reset the stored day
		if (day == -1) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("day", CurrentDayOfYear);
			editor.putInt("year", CurrentYear);
			editor.commit();
			return;
		}
		// At a year change the stored day becomes 1 and nothing is sent this run. With factor 3,
		// the first send of the new year can come on day 4.
		if (CurrentYear != year) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("day", 1);
			editor.putInt("year", CurrentYear);
			editor.commit();
			return;
		}
		// the main logic for sending notification
		if ((CurrentDayOfYear >= (day + factor)) && (CurrentYear == year)) {

			// Both ends are inclusive, so start 15 and end 16 allow hours 15 and 16.
			if (hour >= start_time && hour <= end_time) {
				Intent broadcast = new Intent();
				broadcast.setAction("com.tms.zenmevel.GCMHandler");

				// Fills message from the network, or leaves it empty when the fetch or parse
				// fails.
				buildMessage();

				// getting message from internet
				if (message != null && message.size() != 0) {
					// send the message and save updated value;
					broadcast.putExtras(message);
					sendBroadcast(broadcast);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("day", CurrentDayOfYear);
					editor.putInt("year", CurrentYear);
					// The next gap and hour window come from the fetched JSON, so the server
					// controls the schedule.
					editor.putInt("factor", message.getInt("factor"));
					editor.putInt("start_time", message.getInt("start_time"));
					editor.putInt("end_time", message.getInt("end_time"));
					editor.commit();

					return;

				} else {
					// fall back to the last saved message
					message
							.putString("tittle", settings.getString("tittle",
									"Free Gift:Shiva:The Time Bender"));
					message.putString("type", settings.getString("type",
							"gifts"));
					message.putString("username", settings.getString(
							"username", "Shiva"));
					message.putString("message", settings.getString("message",
							"You Have A New Gift!!"));
					// This fallback sends the saved or built-in text, but factor and the hour
					// window are left unchanged.
					broadcast.putExtras(message);
					sendBroadcast(broadcast);
					// update day to avoid spamming send the message and save
					// updated value;
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("day", CurrentDayOfYear);
					editor.putInt("year", CurrentYear);
					editor.commit();

					return;
				}
			}
		}
	}

	/**
	 * Persists only the four text fields, which the fallback branch in broadcastMessage reads
	 * back.
	 */
	private void saveMessage() {
		Log.v("saving msg", " msg");
		SharedPreferences settings = getApplicationContext()
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("tittle", message.getString("tittle"));
		editor.putString("message", message.getString("message"));
		editor.putString("type", message.getString("type"));
		editor.putString("username", message.getString("username"));
		editor.commit();
	}

	/**
	 * Returns the response body with its lines joined and no separators. A non-200 status or an
	 * I/O error yields an empty string, which makes the JSON parse in buildMessage fail.
	 */
	private String getJson() {
		Log.v("getting", "json");
		String web_address = "https://assets.example/shiva/app-notifications/gmc.json";
		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(web_address);
		try {
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
			} else {
				Log.e("", "Failed to download file");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return builder.toString();
	}

	/**
	 * Copies the required fields of the fetched JSON into message and saves them, but only when
	 * every field is present.
	 */
	private void buildMessage() {
		String json = getJson();
		Log.v("Service", json);
		try {

			// An empty or malformed body from getJson throws here, and the catch below empties the
			// Bundle.
			JSONObject msg = new JSONObject(json);
			String type = msg.getString("type");
				message.putString("tittle", msg.getString("tittle"));
				message.putString("message", msg.getString("message"));
				message.putString("type", type);
				message.putString("username", msg.getString("username"));
				// getInt throws when a key is absent. Then saveMessage is skipped, and the Bundle is
				// emptied so that the last saved message goes out instead.
				message.putInt("factor", msg.getInt("factor"));
				message.putInt("start_time", msg.getInt("start_time"));
				message.putInt("end_time", msg.getInt("end_time"));
				saveMessage();

		} catch (JSONException e) {

			e.printStackTrace();
			message.clear();
		}
	}

	@Override
	public void onLogin(SocialNetwork network) {
		Log.v(" onLogin:", "dont know why i am here");

	}

	@Override
	public void onLogout(SocialNetwork network) {
		Log.v(" onLogout:", "dont know why i am here");

	}

	@Override
	public void onNewPermission(SocialNetwork network) {

	}

	@Override
	public void onError(SocialNetwork network, Exception e) {

	}

	@Override
	public void onUpdateUser(SocialNetwork network) {

		// The cast assumes the callback comes from a BSB instance. Device networks map to their
		// device ids.
		Map<DeviceNetworks, String> availableDeviceIds = ((BSB) network)
				.getAvailableDeviceIds();
		Map<String, List<String>> mapNidTokens = new HashMap<String, List<String>>();

		// Only the ANDROID, IMEI and MAC entries are handled; any other key is skipped. Each
		// handled key maps the user nid to a one-element list holding a freshly generated token.
		for (DeviceNetworks devNetwork : availableDeviceIds.keySet()) {
			if (devNetwork.equals(DeviceNetworks.ANDROID)) {
				String token = mBSB.generateToken(SocialNetworkID.SNID_ANDROID
						.getName());
				List<String> listToken = new ArrayList<String>();
				listToken.add(token);
				mapNidTokens.put(UserKey.getUserNidFromUserId(
						availableDeviceIds.get(devNetwork),
						SocialNetworkID.SNID_ANDROID.getName()), listToken);

			}
			else if (devNetwork.equals(DeviceNetworks.IMEI)) {
				String token = mBSB.generateToken(SocialNetworkID.SNID_IMEI
						.getName());
				List<String> listToken = new ArrayList<String>();
				listToken.add(token);
				mapNidTokens.put(UserKey.getUserNidFromUserId(
						availableDeviceIds.get(devNetwork),
						SocialNetworkID.SNID_IMEI.getName()), listToken);
			}

			else if (devNetwork.equals(DeviceNetworks.MAC)) {
				String token = mBSB.generateToken(SocialNetworkID.SNID_MAC
						.getName());
				List<String> listToken = new ArrayList<String>();
				listToken.add(token);
				mapNidTokens.put(UserKey.getUserNidFromUserId(
						availableDeviceIds.get(devNetwork),
						SocialNetworkID.SNID_MAC.getName()), listToken);

			}
		}
		// On ApiException the tokens are not stored and the method returns after logging.
		try {
			mUserStorageToken.storeTokens(mapNidTokens);
		} catch (ApiException e) {
			e.printStackTrace();
			Logger.logd("onUpdateUser: Token Updated",
					"Exception token has not been updated");
			return;
		}
		Logger.logd("onUpdateUser: Token Updated",
				"Reaching here means token has been updated");
	}

}

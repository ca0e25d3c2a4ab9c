package com.tms.LoginWork;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import com.dalsavia.games.Promotion.PromoRewardListener;
import com.dalsavia.games.Promotion.PromoSingleton;
import com.dalsavia.games.client.GameuserApi;
import com.dalsavia.games.client.model.KeyValueModel;
import com.dalsavia.games.social.SocialNetwork;
import com.dalsavia.games.social.SocialNetworkListener;
import com.dalsavia.games.social.SocialUser;
import com.dalsavia.games.social.impl.facebook.FBError;
import com.dalsavia.games.social.impl.facebook.FBListener;
import com.dalsavia.games.social.impl.facebook.Facebook;
import com.dalsavia.games.social.userstorage.UserStorageClient;
import com.dalsavia.games.social.util.NetConnection;
import com.tms.zenmevel.RefreshTokenService;
import com.tms.zenmevel.ShivaUser;
import com.tms.zenmevel.TimeBasedNotification;
import com.tms.zenmevel.logger.DebugLogger;
import com.tms.zenmevel.zenmevel;
import com.wordnik.swagger.ApiException;

import java.util.Calendar;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Handles the BSB and Facebook login tasks for this game <br>
 * and the follow-up work after login (user data, promotions, schedulers).<br>
 * OG stories are posted through \n {@link ogPublisher}
 * 
 */
public class LoginWork implements SocialNetworkListener {

	/** Field that holds the instance of the BSB Network */
	private SocialNetwork mBSB;
	/** Field that holds the instance of the FB Network */
	private SocialNetwork FacebookNetwork;
	/** Field that holds the instance of ShivaUser class */
	private ShivaUser shivaUser;
	/** Field that holds the instance of the calling activity */
	private Activity zenmevelActivity;
	/** Field that holds instance of cloud storage */
	private UserStorageClient userStore;
	/** Field that holds bsb user class */
	private SocialUser mBSBUser; 
	/** Field that holds fb user class */
	private SocialUser mFBUser;
	/** set when the Facebook session is already logged in */
	public boolean flag;
	/** when set, a new permission triggers the FB login change in the game */
	public boolean behaviour;
	private static final String TAG = "LOGINWORK";
	/**  Field that holds the OG URL
	 *  @see ogPublisher
	 */
	public String ogUrl;
	/** Field that holds the OG tag  */
	public String Og;
	/** Field that holds is Publish perm status */
	private boolean pubPermRes;
	public String giftFilename;
	public String inviteFilename;
	public static final String PREFS_NAME = "MyPrefsFile";

	public static final String GAMEID = "2";
	private String mBSBId;
	/**
	 * Default Constructor
	 * 
	 * @param zenmeVelActivity
	 * @param user
	 */
	public LoginWork(Activity zenmeVelActivity, ShivaUser user) {
		this.zenmevelActivity = zenmeVelActivity;
		this.shivaUser = user;
		pubPermRes = true;
		SharedPreferences bsbIdSettings = zenmevelActivity
				.getSharedPreferences("PREFS_REFERENCE",
						zenmevel.MODE_PRIVATE);
		this.mBSBId = bsbIdSettings.getString("bsbkey", null);

	}

	
	public void setBSBNetwork(SocialNetwork socnet) {
		mBSB = socnet;
	}

	public void setog(String ogtag) {
		Og = ogtag;

	}

	/**
	 * logs in to BSB, or when already logged in before, sets the user app
	 * version and initializes the promotions on the UI thread
	 */
	public void startBSBLogin() {
		DebugLogger.LogEvents(TAG, "start login");
		// Does nothing at all without a connection or a BSB network; no retry and no message
		// follow.
		if (hasNetConnection() && (mBSB != null)) {
			DebugLogger.LogEvents(TAG, "the value of isMaclogged in:"
					+ shivaUser.isBSBLoggedin());
			SharedPreferences settings = zenmevelActivity
					.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			// "isMac" is written true in onLogin after a BSB login. Once set, later starts skip
			// login and go straight to app version and promotions using the id cached in mBSBId.
			if (!(settings.getBoolean("isMac", false))) {
				mBSB.login();

			} else {
				DebugLogger.LogEvents(TAG, "the bsb id is: " + mBSBId
						+ "and game id is " + GAMEID + " ");
				// Performs blocking network calls, so this method must not run on the UI thread;
				// BSBLoginAsyncTask calls it from doInBackground.
				setUserAppVersion();
				// The promotion init is posted to the UI thread, and the activity must implement
				// PromoRewardListener or the cast throws there.
				zenmevelActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						PromoSingleton.getInstance().init(
								zenmevelActivity.getApplicationContext(),
								GAMEID, mBSBId, "YOUR_PROMO_SECRET",
								(PromoRewardListener) zenmevelActivity);
					}
				});

			}
		}
	}

	/**
	 * starts the Facebook login, or shows a toast when there is no connection
	 */
	public void login() {
		((zenmevel) zenmevel.getActivity()).logEvent("FB_LOGIN_START");
		// Reset on every login so that onLogin requests publish permissions once more. After a
		// request returns false, later onLogin calls skip it until the next login.
		pubPermRes = true;
		if (hasNetConnection()) {

			DebugLogger.LogEvents(TAG, "comes to Login");
			if (FacebookNetwork != null
					&& "FB".equals(FacebookNetwork.getNetworkId())) {
				// Both branches call login(); an existing session also marks the user logged in
				// and sets flag first.
				if (((Facebook) FacebookNetwork).isLoggedIn()) {
					DebugLogger.LogEvents(TAG, "facebook creating new session");
					flag = true;
					shivaUser.setLoggedin(true);
					FacebookNetwork.login();

				} else { // first time fb login
					DebugLogger.LogEvents(TAG, "facebook first time");
					FacebookNetwork.login();

				}
			}
		} else
			zenmevelActivity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(zenmevelActivity, "No Connection!!",
							Toast.LENGTH_SHORT).show();
				}
			});
	}

	/**
	 * is called on login; stores the BSB login state, requests Facebook
	 * publish permissions and fetches the bsb id in the background
	 * 
	 */
	public void onLogin(SocialNetwork network) {

		DebugLogger.LogEvents(TAG, "on Login !!");

		try
		{	if (!Og.equals("og")) {
				DebugLogger.LogEvents("login complete", "Before fetching user");

				// BSB login
				if(mBSB != null){

					DebugLogger.LogEvents(TAG, "mac user is not null");
	
					mBSBUser = network.getCurrentUser();
					shivaUser.setBSBLoggedin(true);
					// save this preference for auto login the next time.
					SharedPreferences settings = zenmevelActivity
							.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("isMac", true);
					editor.commit();
					DebugLogger.LogEvents(TAG,
							"BSB Login set to \"TRUE\" in shared prefs");
				}
	
				// facebook login.
				if (FacebookNetwork != null) {
	
					if (hasNetConnection()) {
						DebugLogger.LogEvents(TAG, "facebook onlog in");
						if (((Facebook) FacebookNetwork).isLoggedIn()) {
							flag = true;
						}
						if (pubPermRes)
							pubPermRes = ((Facebook) FacebookNetwork)
									.requestPublishPermissions();
						DebugLogger.LogEvents(TAG, " publish perm:" + pubPermRes);
						shivaUser.setLoggedin(true);
					}
	
	
				}
				// get the bsb id in the background
				GetBsbIDInBackground getBsbid = new GetBsbIDInBackground();
				getBsbid.setLoginWork(this);
				getBsbid.execute("");
				
				DebugLogger.LogEvents("login complete", "Display play button");
				
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}
	
	/**
	 * stores the installed app version in the user data
	 */
	private void setUserAppVersion() {

		String subkey = "AppVersion";
		// A non-null AppVersion means this user already had data stored. In that case the stored
		// "TTRReferrer" is cleared before the version is written again.
		String value = getUserData(subkey, mBSBId);
		if (value != null) {
			DebugLogger.LogEvents(TAG, "user is already there!!");
			SharedPreferences settings = zenmevelActivity
					.getApplicationContext().getSharedPreferences(
							"TTRPreferences", zenmevel.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("TTRReferrer", null);
			editor.commit();

		}

		DebugLogger.LogEvents("STARTLOGIN", " ++Set user app version");
		GameuserApi gameUserApi = new GameuserApi();
		gameUserApi.setBasePath("https://prod-web.example/api");
		// Key format "GU_<game>_<bsb id>.<subkey>". For example, GAMEID "2", id "abc" and subkey
		// "AppVersion" give "GU_2_abc.AppVersion", the same form getUserData builds.
		String key = "GU_" + GAMEID + "_" + mBSBId;
		zenmevel activity = (zenmevel) zenmevelActivity;
		PackageInfo pInfo = null;
		try {
			pInfo = activity.getApplicationContext().getPackageManager()
					.getPackageInfo(activity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {

			e1.printStackTrace();
		}

		// If the package lookup fails, nothing is written, and the failure is only printed.
		if (pInfo != null) {
			String version = pInfo.versionName;

			final String KEY = key + "." + subkey;
			DebugLogger.LogEvents("USER_APP_VERSION :", KEY);
			try {
				gameUserApi
						.set(key + "." + subkey, version);

			} catch (ApiException e) {

				e.printStackTrace();
			}

		}
		DebugLogger.LogEvents("STARTLOGIN", " ++Set user app version");
	}
	/**
	 * reads a user data value and returns it Base64-decoded, or null
	 */
	public String getUserData(String keys, String bsbid) {
		KeyValueModel kv = null;
		GameuserApi gameUserApi = new GameuserApi();
		gameUserApi.setBasePath("https://prod-web.example/api");
		// Returns null when the call fails, when the result is not STORE_READ_OK (case ignored),
		// or when decoding fails. A null bsbid yields the key "GU_2_null.".
		String key = "GU_" + GAMEID + "_" + bsbid + ".";
		DebugLogger.LogEvents(TAG, "in user data the key is " + key + keys);
		try {
			kv = gameUserApi.get(key + keys);
		} catch (ApiException e1) {
			DebugLogger.LogEvents(TAG, "something went wrong while getting the user data");
			e1.printStackTrace();
		}
		String result = null;
		try {
			if (kv != null) {
				DebugLogger.LogEvents(TAG, "the result :" + kv.getResult());
				if (kv.getResult().equalsIgnoreCase("STORE_READ_OK")) {

					result = kv.getBytevalue();
					// The value is stored Base64-encoded; new String uses the platform default
					// charset.
					result = new String(Base64.decode(result, Base64.DEFAULT));
					DebugLogger.LogEvents(TAG, "in get user data the decoded result is "
							+ result);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;

	}

	/**
	 * Runs on a background thread from GetBsbIDInBackground. With Facebook present it only links
	 * the two users both ways and leaves mBSBId unchanged, so the stored "bsbkey" keeps its
	 * earlier value. Only the BSB-only path refreshes the id, sets the app version and starts the
	 * promotions and both schedulers.
	 */
	void getBsbProfile() {
		DebugLogger.LogEvents("in get bsbprofile user", "");

		try {
			// Facebook connect
			if (FacebookNetwork != null) {
				mBSBUser = mBSB.getCurrentUser();
				mFBUser = FacebookNetwork.getCurrentUser();
				userStore = new UserStorageClient(zenmevelActivity);
				// Associates each user with the other's nid. It needs both users non-null, else
				// the exception is only printed.
				userStore.associate(mFBUser, mBSBUser.getNid());
				userStore.associate(mBSBUser, mFBUser.getNid());
			}
			// BSB connect
			else {
				mBSBUser = mBSB.getCurrentUser();
				mBSBId = mBSBUser.getNid();

				DebugLogger.LogEvents(TAG, "the bsb id is: " + mBSBId
						+ "and game id is " + GAMEID + " ");
				setUserAppVersion();
				zenmevelActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						PromoSingleton.getInstance().init(
								zenmevelActivity.getApplicationContext(),
								GAMEID, mBSBId, "YOUR_PROMO_SECRET",
								(PromoRewardListener) zenmevelActivity);
					}
				});

				DebugLogger.LogEvents(TAG, "the mac bsb id" + mBSBId);
				scheduleGCMRefreshService(mBSBId);
				// start notification scheduler
				scheduleNotifier();

			}
			SharedPreferences bsbIdSettings = zenmevelActivity
					.getSharedPreferences("PREFS_REFERENCE",
							zenmevel.MODE_PRIVATE);

			SharedPreferences.Editor editor = bsbIdSettings.edit();
			// Persisted so the constructor can restore mBSBId on the next launch, when
			// startBSBLogin skips login because "isMac" is already true.
			editor.putString("bsbkey", mBSBId);
			editor.commit();

		} catch (ApiException e) {

			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * schedules the token refresh service every 15 minutes
	 * 
	 * @param bsbId
	 */
	void scheduleGCMRefreshService(String bsbId) {
		DebugLogger.LogEvents(TAG, "++scheduleGCMRefreshService");
		// Without an id no refresh alarm is scheduled at all.
		if (bsbId != null) {
			AlarmManager alarmManager = (AlarmManager) zenmevelActivity
					.getSystemService(Context.ALARM_SERVICE);
			// Start time is the top of the current hour, already past, so the first run is
			// immediate and then roughly every 15 minutes. For example, at 10:37 the alarm is
			// anchored at 10:00:00.000.
			Calendar start = Calendar.getInstance();
			start.set(Calendar.MINUTE, 0);
			start.set(Calendar.SECOND, 0);
			start.set(Calendar.MILLISECOND, 0);
			Intent msgIntent = new Intent(zenmevelActivity
					.getApplicationContext(), RefreshTokenService.class);
			msgIntent.putExtra("REFRESH_TOKEN", bsbId);
			// FLAG_CANCEL_CURRENT with request code 0 replaces any earlier alarm for this service,
			// so repeat logins keep one schedule. It also carries the newest token.
			PendingIntent pendingIntent = PendingIntent.getService(
					zenmevelActivity.getApplicationContext(), 0, msgIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			alarmManager.setInexactRepeating(AlarmManager.RTC, start.getTime().getTime(),
					AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);

			DebugLogger.LogEvents(TAG, "--scheduleGCMRefreshService");
		}

	}
	
	void scheduleNotifier(){
		DebugLogger.LogEvents(TAG, "++scheduleNotifier");
		AlarmManager alarmManager = (AlarmManager) zenmevelActivity.getSystemService(Context.ALARM_SERVICE);
		Calendar start = Calendar.getInstance();
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		Intent msgIntent = new Intent(zenmevelActivity.getApplicationContext(), TimeBasedNotification.class);
		// Same anchoring and replacement as the token refresh alarm, but it runs even with no id.
		PendingIntent pendingIntent = PendingIntent.getService(zenmevelActivity.getApplicationContext(), 0, msgIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager.setInexactRepeating(AlarmManager.RTC, start.getTime().getTime(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
		DebugLogger.LogEvents(TAG, "--scheduleNotifier");
	}

	/**
	 * when called creates a AsyncTask Please See
	 * \n{@link ogPublisher#doInBackground(String...)}
	 */

	public void publishGame() {
		// The AsyncTask is created and started on the UI thread, as older Android versions
		// require.
		zenmevelActivity.runOnUiThread(new Runnable() {
			public void run() {
				DebugLogger.LogEvents(TAG, "oublishGame");
				ogPublisher publisher = new ogPublisher();
				publisher.execute("publish");
			}
		});
	}

	/**
	 * Posts the "unlock" OG story for the achievement at {@link #ogUrl}
	 * 
	 */
	class ogPublisher extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... arg0) {

			// Read when the task runs, not when publishGame is called, so a later change to ogUrl
			// is picked up.
			String url = ogUrl;
			Bundle params = new Bundle();
			params.putString("achievement", url);
			((Facebook) FacebookNetwork).postOG(params, "unlock",
					new FBListener() {
						@Override
						public void onSuccess(String activityId) {
							DebugLogger
									.LogEvents(
											"Success og",
											"Successfully posted the OG Story. Activity ID :"
													+ activityId);
						}

						@Override
						public void onError(
								FBError error,
								String errorMsg) {
							DebugLogger.LogEvents("Error OG",
									"Error while posting OG story : "
											+ errorMsg);
						}
					});
			return null;
		}
	}

	/** Properties */

	public SocialNetwork getFacebookNetwork() {
		return FacebookNetwork;
	}

	public void setFacebookNetwork(SocialNetwork facebookNetwork) {
		FacebookNetwork = facebookNetwork;
	}

	
	@Override
	public void onLogout(SocialNetwork network) {

	}

	@Override
	public void onUpdateUser(SocialNetwork network) {

	}

	@Override
	public void onError(SocialNetwork network, Exception ex) {

	}
	
	/**
	 * notifies the game of the FB login change and logs the end of the FB login
	 */

	@Override
	public void onNewPermission(SocialNetwork network) {
		// fbLoginChange goes to the GL thread because the game engine state lives there; it is
		// skipped unless behaviour is set.
		if (behaviour) {
			((Cocos2dxActivity) zenmevelActivity)
					.runOnGLThread(new Runnable() {

						@Override
						public void run() {

							zenmevel.fbLoginChange();
						}
					});
		}
		zenmevel.logEventWithSingleParameter("FB_LOGIN_END",
				10000.0);
		SharedPreferences settings = zenmevelActivity
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// "check" defaults to true and becomes false after the first new-permission callback,
		// acting as a one-time first-login marker.
		boolean check = settings.getBoolean("check", true);
		if (check) {

			SharedPreferences.Editor editor = settings.edit();

			editor.putBoolean("check", false);

			editor.commit();
		}
	}

	/**
	 * belongs to connectivity
	 * @return true when a network connection is available
	 */
	private boolean hasNetConnection() {
		if (NetConnection.haveNetworkConnection(zenmevelActivity))
			return true;
		else
			return false;
	}

}

/*
 * Base for a social network whose identity is the device, with login backed by GCM push
 * registration. login reuses a stored registration id or starts registration. Registration results
 * arrive later in onGCMRegistered, which reports a login or, after refreshGCMToken set isRefresh,
 * a user update. refreshToken uses a saved registration timestamp to decide whether to
 * re-register. Subclasses supply the GCM client, the token and the user lookup by device id.
 */
package com.dalsavia.games.social;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.dalsavia.games.social.exceptions.IllegalLoginStateException;
import com.dalsavia.games.social.exceptions.IncompleteConfigException;
import com.dalsavia.games.social.gcmclient.GCM;
import com.dalsavia.games.social.gcmclient.GCMMessageListener;
import com.dalsavia.games.social.gcmclient.GCMRegistrationListener;
import com.dalsavia.games.social.util.ConfigReader;
import com.dalsavia.games.social.util.DeviceId;
import com.dalsavia.games.storage.UserStorage;
import com.google.android.gcm.GCMRegistrar;

import java.util.List;

@Deprecated
public abstract class AbstractDeviceSocialNetwork extends AbstractSocialNetwork implements GCMRegistrationListener {
	private String TAG;
	/**
	 * The window before an assumed seven-day expiry inside which refreshToken re-registers.
	 */
	private static final long TOKEN_LIFESPAN_ON_SERVER = 3 * DateUtils.DAY_IN_MILLIS;

	protected volatile String 	gcmRegId   	= null;
	private 		DeviceId 	deviceId 	= null;
	private 		Context 	mContext 	= null;
	private 		SocialNetworkListener mListener 	= null;
	/**
	 * True while a re-registration started by refreshGCMToken is pending; cleared by
	 * onGCMRegistered or when the refresh throws.
	 */
	private volatile boolean 	isRefresh	= false;
	private 		String 		networkId	= null;
	protected 		UserStorage mUserStorage= null;
	
	public AbstractDeviceSocialNetwork(Context ctx, SocialNetworkListener listener, String tag, String networkId) throws IncompleteConfigException {
		this.mContext  = ctx;
		this.mListener = listener;
		this.TAG = tag;
		deviceId = new DeviceId(ctx);
		this.networkId = networkId;
		this.mUserStorage = new UserStorage(ctx);
	}

	public String getTAG() {
		return TAG;
	}

	public void setTAG(String tAG) {
		TAG = tAG;
	}

	/**
	 * Returns true once registration has started or an id is found. With no stored id, onLogin
	 * fires later from onGCMRegistered. Any exception goes to onError and yields false.
	 */
	@Override
	public boolean login() {
		GCM gcmClient = getGCMClient();
		Log.i(TAG, "fetching device Id");
		try {
			gcmRegId = gcmClient.getGCMRegistrationId();
			if(gcmRegId == null || "".equals(gcmRegId)){
				gcmClient.GCMRegister();
			}else{
				Log.i(TAG, "GCM Token Found : "+gcmRegId);
				mListener.onLogin(this);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			mListener.onError(this, e);
		}

		return false;
	}
	
	/**
	 * The field is static on GCM, so the listener is shared by every instance.
	 */
	public void setGCMMessageListener(GCMMessageListener listener){
		GCM.gcmMessageListener = listener;
	}
	
	public abstract GCM getGCMClient();

	protected abstract String getToken();

	/**
	 * Notifies logout, then runs refreshToken, and returns true whatever the refresh returns.
	 */
	@Override
	public boolean logout() {
		mListener.onLogout(this);
		Log.i(TAG, "Called logout : its ok but i will refresh user for now!!!");
		refreshToken();
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}

	@Override
	public SocialUser getCurrentUser() throws IllegalLoginStateException {
		return getNetworkUser(deviceId);
	}

	/**
	 * The implementor needs to implement this method to fetch user details
	 * using a suitable device id
	 * @param deviceId
	 * @return SocialUser
	 * @throws IllegalLoginStateException
	 */
	protected abstract SocialUser getNetworkUser(DeviceId deviceId) throws IllegalLoginStateException;

	/**
	 * Returns true when the token is kept or re-registration started, and false if refreshGCMToken
	 * fails. An unregistered device always re-registers.
	 */
	public boolean refreshToken() {
		Log.i(TAG, "refreshing GCM token");
		if(GCMRegistrar.isRegistered(mContext)) {
			// Re-register once the saved token is close to expiring
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
			// With no saved timestamp, the seven-day default is a moment near the epoch, so the
			// elapsed time is huge and the check below forces re-registration.
			long timeStampWhenTokenRegistered = pref.getLong(ConfigReader.getString(mContext, "BGS_gcm_token_registered_timestamp"), DateUtils.DAY_IN_MILLIS * 7L);
			Log.d(TAG, "current timesatmp  : "+System.currentTimeMillis());
			Log.d(TAG, "saved timesatmp  : "+timeStampWhenTokenRegistered);
			Log.d(TAG, "Elapsed time on token : "+(System.currentTimeMillis() - timeStampWhenTokenRegistered));
			// Remaining life is seven days minus elapsed time. For example, five days elapsed
			// leaves two days, which is within three, so it re-registers; one day elapsed leaves
			// six days, so the token is kept.
			if(	
				(DateUtils.DAY_IN_MILLIS * 7L ) - (System.currentTimeMillis() - timeStampWhenTokenRegistered)
					<= 
				TOKEN_LIFESPAN_ON_SERVER)
			{
				Log.d(TAG, "Re registering");
				return refreshGCMToken();
			}
			Log.d(TAG, "Token is still valid till : "+(DateUtils.DAY_IN_MILLIS * 7L - (System.currentTimeMillis() - timeStampWhenTokenRegistered)));
			return true;
		}else {
			return refreshGCMToken();
		}
	}

	/**
	 * Sets isRefresh first so the resulting callback counts as an update, and drops any existing
	 * registration before registering. Any Throwable clears the flag and returns false.
	 */
	protected boolean refreshGCMToken() {
		try {
			isRefresh = true;
			if(GCMRegistrar.isRegistered(mContext)){
				getGCMClient().unRegister();
			}
			getGCMClient().GCMRegister();
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			isRefresh = false;
		}

		return false;
	}

	@Override
	public void onDestroy() {
		getGCMClient().onDestroy();
	}

	@Override
	public void onGCMRegistered(String regId) {
		this.gcmRegId = regId;
		if(!isRefresh){
			mListener.onLogin(this);
		}else{
			isRefresh = false;
			mListener.onUpdateUser(this);
		}
	}

	@Override
	public void onGCMUnRegistered() {}

	@Override
	public void onGCMRegistrationError(Exception exception) {
		mListener.onError(this, exception);
	}
	
	@Override
	public String getNetworkId() {
		return this.networkId;
	}

	@Override
	public List<SocialUser> getUsers(List<String> ids) {
		return null;
	}
}

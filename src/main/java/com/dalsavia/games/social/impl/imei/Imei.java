/*
 * Device-based network that identifies the user by the device's IMEI number and uses a GCM
 * registration id as the login token. The constructor builds a GCM client from the configured
 * project id. getNetworkUser derives the user nid from the IMEI and calls getToken, which reuses
 * the inherited gcmRegId or fetches a new one. It wraps the formatted token in an ImeiUser, saving
 * that user to the inherited storage when one is set. Posting stories and sending challenges
 * always throw.
 */
package com.dalsavia.games.social.impl.imei;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.dalsavia.games.social.AbstractDeviceSocialNetwork;
import com.dalsavia.games.social.SocialNetworkID;
import com.dalsavia.games.social.SocialNetworkListener;
import com.dalsavia.games.social.SocialUser;
import com.dalsavia.games.social.SocialUserAttribute;
import com.dalsavia.games.social.exceptions.IllegalLoginStateException;
import com.dalsavia.games.social.exceptions.IncompleteConfigException;
import com.dalsavia.games.social.exceptions.MethodNotSupportedException;
import com.dalsavia.games.social.gcmclient.GCM;
import com.dalsavia.games.social.util.DeviceId;
import com.dalsavia.games.social.util.UserKey;
import com.dalsavia.games.social.util.UserTokens;
import com.dalsavia.games.storage.StorageException;
import com.dalsavia.games.storage.StorageSpaceException;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * A device based IMEI network implementation.
 * We use Google's GCM library for the token and use an IMEI device ID as a user credential.
 */
@Deprecated
public class Imei extends AbstractDeviceSocialNetwork {

	/**
	 * One SocialNetworkID name serves both as the network id passed to the base class and as the
	 * log tag.
	 */
	private static final String NETWORK_ID = SocialNetworkID.SNID_IMEI.getName();
	private static final String TAG = SocialNetworkID.SNID_IMEI.getName();
	private ImeiConfig imeiConfig = null;
	private GCM gcmClient = null;

	public Imei(Context ctx, SocialNetworkListener listener,
			ImeiConfig imeiConfig) throws IncompleteConfigException {
		super(ctx, listener, TAG, NETWORK_ID);
		this.imeiConfig = imeiConfig;
		// Reading the project id here means a null imeiConfig fails at construction with a
		// NullPointerException.
		gcmClient = new GCM(ctx, this, imeiConfig.getProjectId());
	}

	@Override
	public GCM getGCMClient() {
		return gcmClient;
	}

	/**
	 * Constructs a user from the Map<SocialUserAttribute, Object> collection.
	 * Provides a helper function to quickly construct a user.
	 * @param userId ID of the user
	 * @param userAttributes a collection of attributes and values
	 * */
	public static SocialUser getUser(String userId,
			Map<SocialUserAttribute, Object> userAttributes) {
		// Each attribute is looked up and cast to the matching constructor parameter. A missing
		// key leaves that field null, and a value of the wrong type throws ClassCastException. The
		// id comes from USER_NID.
		return new ImeiUser(
				(String) userAttributes.get(SocialUserAttribute.USER_NID),
				(String) userAttributes.get(SocialUserAttribute.USER_FNAME),
				(String) userAttributes.get(SocialUserAttribute.USER_MNAME),
				(String) userAttributes.get(SocialUserAttribute.USER_LNAME),
				(String) userAttributes.get(SocialUserAttribute.USER_NICK),
				(String) userAttributes.get(SocialUserAttribute.USER_BIRTHDATE),
				(String) userAttributes.get(SocialUserAttribute.USER_GENDER),
				(String) userAttributes.get(SocialUserAttribute.USER_EMAIL),
				(List<String>) userAttributes.get(SocialUserAttribute.USER_FRIENDS),
				(List<String>) userAttributes.get(SocialUserAttribute.USER_TOKEN),
				(String) userAttributes.get(SocialUserAttribute.USER_IMAGE_URL),
				(List<String>) userAttributes.get(SocialUserAttribute.USER_ALIASES));
	}

	/**
	 * Returns a formatted token, or null when no registration id can be obtained. Exceptions from
	 * the fetch are printed and not rethrown.
	 */
	@Override
	protected String getToken() {
		Log.i(TAG, "Fetching token");
		if (gcmRegId != null && !"".equals(gcmRegId)) {
			// A cached, non-empty registration id skips the GCM client call entirely.
			return UserTokens.getFormattedToken(gcmRegId, NETWORK_ID,  imeiConfig.getProjectId());
		}
		try {
			// The fetched value is cached in gcmRegId even when it is empty. The first check
			// rejects empty values, so the next call fetches again.
			gcmRegId = gcmClient.getGCMRegistrationId();
			if (gcmRegId != null && !"".equals(gcmRegId)) {
				// UserTokens combines the registration id with the network id and the configured
				// project id.
				return UserTokens.getFormattedToken(gcmRegId, NETWORK_ID,  imeiConfig.getProjectId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Serialises the whole ImeiConfig with Gson into a JSON string.
	 */
	private String getConfig() {
		Gson gson = new Gson();
		String json = gson.toJson(imeiConfig);
		return json;
	}

	@Override
	protected SocialUser getNetworkUser(DeviceId deviceId) throws IllegalLoginStateException { 
		// The nid is built by UserKey from the IMEI number together with the network id.
		String userNid = UserKey.getUserNidFromUserId(deviceId.getImeiNumber(), NETWORK_ID);
		String tokenStr = getToken();
		// StringUtils.isEmpty treats null and "" alike, so any getToken failure ends login with
		// IllegalLoginStateException.
		if (StringUtils.isEmpty(tokenStr)) {
			throw new IllegalLoginStateException("GCM Token For " + NETWORK_ID + " is not found");
		}
		List<String> listToken = new ArrayList<String>();
		listToken.add(tokenStr);
		// Only the id and a one-element token list are filled; every profile field stays null.
		SocialUser currentUser = new ImeiUser(userNid, null, null, null,
				null, null, null, null, null, listToken, null, null);
		
		// Storage is optional. Storage errors are printed and swallowed, so the user is returned
		// even when saving failed.
		if (mUserStorage != null) {
			try {
				mUserStorage.set(currentUser);
			} catch (StorageException e) {
				e.printStackTrace();
			} catch (StorageSpaceException e) {
				e.printStackTrace();
			}
		}
		return currentUser;
	}

	@Override
	public void postStory(Bundle storyBundle) throws MethodNotSupportedException {
		// Unconditionally rejected for this network.
		throw new MethodNotSupportedException("post story method is not supported");
	}

	@Override
	public void sendChallenge(Bundle challengeBundle) throws MethodNotSupportedException {
		throw new MethodNotSupportedException("send challenge method is not supported");
	}

	
}

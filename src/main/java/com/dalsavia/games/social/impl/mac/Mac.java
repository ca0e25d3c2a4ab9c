/*
 * Device-based network that identifies the user by the device's MAC id and uses a GCM registration
 * id as the login token. The constructor creates a GCM client for the configured project id.
 * getNetworkUser turns the MAC id into a user nid and asks getToken for a token, which comes from
 * the inherited gcmRegId or from a fresh client fetch. It returns a MacUser holding that token,
 * stored in the inherited user storage when available. Posting stories and sending challenges
 * always throw.
 */
package com.dalsavia.games.social.impl.mac;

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
 * A device ID based MAC network implementation.
 */
@Deprecated
public class Mac extends AbstractDeviceSocialNetwork {

	/**
	 * The log tag and network id share the same SocialNetworkID name.
	 */
	private static final String TAG = SocialNetworkID.SNID_MAC.getName();
	private static final String NETWORK_ID = SocialNetworkID.SNID_MAC.getName();
	private GCM gcmClient = null;

	private MacConfig macConfig = null;

	public Mac(Context ctx, SocialNetworkListener listener, 
			MacConfig macConfig) throws IncompleteConfigException {
		super (ctx, listener, TAG, NETWORK_ID);
		this.macConfig = macConfig;
		// The project id is read at construction, so a null macConfig fails immediately with a
		// NullPointerException.
		gcmClient = new GCM(ctx, this, macConfig.getProjectId());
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
		// Attributes are fetched by key and cast to each parameter's type. Absent keys give null
		// fields, while mistyped values throw ClassCastException. The id is taken from USER_NID.
		return new MacUser(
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
	 * Gives back a formatted token, or null if no registration id is available. A failing fetch
	 * only prints its exception.
	 */
	@Override
	protected String getToken() {
		Log.i(TAG, "Fetching token");
		if (gcmRegId != null && !"".equals(gcmRegId)) {
			// A non-empty cached registration id avoids contacting the GCM client.
			return UserTokens.getFormattedToken(gcmRegId, NETWORK_ID,  macConfig.getProjectId());
		}
		try {
			// An empty result is still cached, but the first check ignores empty values, so the
			// following call tries the client again.
			gcmRegId = gcmClient.getGCMRegistrationId();
			if (gcmRegId != null && !"".equals(gcmRegId)) {
				// UserTokens merges the registration id, network id and configured project id into
				// one token string.
				return UserTokens.getFormattedToken(gcmRegId, NETWORK_ID,  macConfig.getProjectId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


		return null;
	}

	/**
	 * Produces a JSON string of the whole MacConfig via Gson.
	 */
	private String getConfig() {
		Gson gson = new Gson();
		String json = gson.toJson(macConfig);
		return json;
	}

	@Override
	protected SocialUser getNetworkUser(DeviceId deviceId) throws IllegalLoginStateException { 
		// UserKey builds the nid from the MAC id and the network id.
		String userNid = UserKey.getUserNidFromUserId(deviceId.getMacId(), NETWORK_ID);
		String tokenStr = getToken();
		// Both null and empty tokens count as missing, so a failed getToken aborts login with
		// IllegalLoginStateException.
		if (StringUtils.isEmpty(tokenStr)) {
			throw new IllegalLoginStateException("GCM Token For " + NETWORK_ID + " is not found");
		}
		List<String> listToken = new ArrayList<String>();
		listToken.add(tokenStr);
		// Apart from the id and the single-token list, every field is null.
		SocialUser currentUser = new MacUser(
				userNid,
				null, null, null, null, null,  null, null, null,
				listToken, //token
				null, //image
				null); //aliases
		
		// Saving is skipped without storage, and its exceptions are printed, not rethrown, so the
		// user is returned either way.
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
		// This network rejects story posting unconditionally.
		throw new MethodNotSupportedException("post story method is not supported");		
	}

	@Override
	public void sendChallenge(Bundle challengeBundle) throws MethodNotSupportedException {
		// Challenges are likewise unsupported and always throw.
		throw new MethodNotSupportedException("send challenge method is not supported");		
	}

	
}

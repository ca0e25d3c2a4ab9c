/*
 * Logs a device in under the Android id network by pairing the device's Android id with a GCM
 * token. The constructor builds a GCM client on the configured project id. getToken fetches the
 * registration id, caches it in the inherited gcmRegId field and formats it. getNetworkUser
 * requires that token, builds an AndroidUser carrying only the nid and the token, and saves it to
 * the inherited user storage. Posting stories and sending challenges always throw.
 */
package com.dalsavia.games.social.impl.android;

import android.content.Context;
import android.os.Bundle;

import com.dalsavia.games.social.AbstractDeviceSocialNetwork;
import com.dalsavia.games.social.SocialNetworkID;
import com.dalsavia.games.social.SocialNetworkListener;
import com.dalsavia.games.social.SocialUser;
import com.dalsavia.games.social.exceptions.IllegalLoginStateException;
import com.dalsavia.games.social.exceptions.IncompleteConfigException;
import com.dalsavia.games.social.exceptions.MethodNotSupportedException;
import com.dalsavia.games.social.gcmclient.GCM;
import com.dalsavia.games.social.util.DeviceId;
import com.dalsavia.games.social.util.UserKey;
import com.dalsavia.games.social.util.UserTokens;
import com.dalsavia.games.storage.StorageException;
import com.dalsavia.games.storage.StorageSpaceException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A device based Android id network, for devices without IMEI and MAC. As with those, the GCM
 * registration id is the token and the device's Android id the user credential.
 */
@Deprecated
public class Android extends AbstractDeviceSocialNetwork {

	/**
	 * The same name is passed twice to the superclass and is also used for the nid and the token
	 * network, which keeps all of them in step.
	 */
	private static final String NETWORK_ID = SocialNetworkID.SNID_ANDROID.getName();
	private AndroidConfig androidConfig = null;
	private GCM gcmClient = null;

	public Android(Context ctx, SocialNetworkListener listener,
			AndroidConfig androidConfig) throws IncompleteConfigException {
		super(ctx, listener, NETWORK_ID, NETWORK_ID);
		this.androidConfig = androidConfig;
		// androidConfig must be non-null, since its project id is read at once; a null config
		// throws NullPointerException before the client exists.
		gcmClient = new GCM(ctx, this, androidConfig.getProjectId());
	}

	@Override
	public GCM getGCMClient() {
		return gcmClient;
	}

	/**
	 * The formatted GCM token, or null when there is no registration id yet.
	 */
	@Override
	protected String getToken() {
		// The registration id is fetched only while the cached value is empty, so an id found once
		// is reused on later calls.
		if (StringUtils.isEmpty(gcmRegId)) {
			gcmRegId = gcmClient.getGCMRegistrationId();
		}
		// A second check covers a GCM client that has no id yet; in that case callers get null
		// instead of a formatted token.
		if (StringUtils.isEmpty(gcmRegId)) {
			return null;
		}
		return UserTokens.getFormattedToken(gcmRegId, NETWORK_ID, androidConfig.getProjectId());
	}

	@Override
	protected SocialUser getNetworkUser(DeviceId deviceId) throws IllegalLoginStateException {
		// The nid comes from the device's Android id, so the same device maps to the same user on
		// each login.
		String userNid = UserKey.getUserNidFromUserId(deviceId.getAndroidId(), NETWORK_ID);
		String tokenStr = getToken();
		// Without a token the login stops here, before anything is saved.
		if (StringUtils.isEmpty(tokenStr)) {
			throw new IllegalLoginStateException("GCM Token For " + NETWORK_ID + " is not found");
		}
		List<String> listToken = new ArrayList<String>();
		listToken.add(tokenStr);
		// Only the nid and the one-token list are set; every profile field, the friend list and
		// the aliases stay null.
		SocialUser currentUser = new AndroidUser(userNid, null, null, null,
				null, null, null, null, null, listToken, null, null);
		// A failed save is only printed, and the user is still returned, so the login goes on
		// without a stored copy.
		try {
			mUserStorage.set(currentUser);
		} catch (StorageException e) {
			e.printStackTrace();
		} catch (StorageSpaceException e) {
			e.printStackTrace();
		}
		return currentUser;
	}

	@Override
	public void postStory(Bundle storyBundle) throws MethodNotSupportedException {
		throw new MethodNotSupportedException("post story method is not supported");
	}

	@Override
	public void sendChallenge(Bundle challengeBundle) throws MethodNotSupportedException {
		throw new MethodNotSupportedException("send challenge method is not supported");
	}
}

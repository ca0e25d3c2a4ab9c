package com.dalsavia.games.social.impl.bsbprofile;

import android.content.Context;
import android.os.Bundle;

import com.dalsavia.games.social.AbstractDeviceSocialNetwork;
import com.dalsavia.games.social.DeviceNetworks;
import com.dalsavia.games.social.SocialNetworkID;
import com.dalsavia.games.social.SocialNetworkListener;
import com.dalsavia.games.social.SocialUser;
import com.dalsavia.games.social.exceptions.IllegalLoginStateException;
import com.dalsavia.games.social.exceptions.IncompleteConfigException;
import com.dalsavia.games.social.exceptions.MethodNotSupportedException;
import com.dalsavia.games.social.gcmclient.GCM;
import com.dalsavia.games.social.util.ConfigReader;
import com.dalsavia.games.social.util.DeviceId;
import com.dalsavia.games.social.util.UserKey;
import com.dalsavia.games.social.util.UserTokens;
import com.dalsavia.games.storage.StorageException;
import com.dalsavia.games.storage.StorageSpaceException;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * The BSB profile network: the game's own profile of this device. It logs in through GCM
 * registration like the other device networks; its user "BSB|<id>" gets its id once and keeps it in
 * local storage, and carries the nids of the device's ids (IMEI, MAC, Android id) as aliases.
 */
public class BSB extends AbstractDeviceSocialNetwork {

	private static final String NETWORK_ID = SocialNetworkID.SNID_BSB.getName();
	private Context mContext = null;
	private String mProjectId = null;
	private GCM gcmClient = null;

	/**
	 * @throws IncompleteConfigException
	 *             if BGS_gcm_project_id or the storage settings are not configured
	 */
	public BSB(Context ctx, SocialNetworkListener listener) throws IncompleteConfigException {
		super(ctx, listener, NETWORK_ID, NETWORK_ID);
		mContext = ctx;
		mProjectId = ConfigReader.getString(ctx, "BGS_gcm_project_id");
		if (StringUtils.isBlank(mProjectId)) {
			throw new IncompleteConfigException("gcm_project_id not initialized in configuration file");
		}
		gcmClient = new GCM(ctx, this, mProjectId);
	}

	@Override
	public GCM getGCMClient() {
		return gcmClient;
	}

	/**
	 * True once a BSB user is stored on this device and GCM is registered.
	 */
	public boolean isLoggedIn() {
		return StringUtils.isNotBlank(mUserStorage.getNid(NETWORK_ID))
				&& GCMRegistrar.isRegistered(mContext);
	}

	/**
	 * The device ids this device has, by device network.
	 */
	public Map<DeviceNetworks, String> getAvailableDeviceIds() {
		Map<DeviceNetworks, String> deviceIds = new HashMap<DeviceNetworks, String>();
		Map<DeviceNetworks, String> allIds = new DeviceId(mContext).getAvailableDeviceNetworks();
		for (DeviceNetworks devNet : allIds.keySet()) {
			if (StringUtils.isNotBlank(allIds.get(devNet))) {
				deviceIds.put(devNet, allIds.get(devNet));
			}
		}
		return deviceIds;
	}

	/**
	 * The GCM registration id as the token of the named network, or null when there is none.
	 */
	public String generateToken(String networkName) {
		if (StringUtils.isEmpty(gcmRegId)) {
			gcmRegId = gcmClient.getGCMRegistrationId();
		}
		if (StringUtils.isEmpty(gcmRegId)) {
			return null;
		}
		return UserTokens.getFormattedToken(gcmRegId, networkName, mProjectId);
	}

	@Override
	protected String getToken() {
		return generateToken(NETWORK_ID);
	}

	@Override
	protected SocialUser getNetworkUser(DeviceId deviceId) throws IllegalLoginStateException {
		String tokenStr = getToken();
		if (StringUtils.isEmpty(tokenStr)) {
			throw new IllegalLoginStateException("GCM Token For " + NETWORK_ID + " is not found");
		}
		String userNid = mUserStorage.getNid(NETWORK_ID);
		if (StringUtils.isBlank(userNid)) {
			userNid = UserKey.getUserNidFromUserId(UUID.randomUUID().toString(), NETWORK_ID);
		}
		List<String> listToken = new ArrayList<String>();
		listToken.add(tokenStr);
		List<String> aliases = new ArrayList<String>();
		Map<DeviceNetworks, String> deviceIds = getAvailableDeviceIds();
		for (DeviceNetworks devNet : deviceIds.keySet()) {
			aliases.add(UserKey.getUserNidFromUserId(deviceIds.get(devNet), devNet.name()));
		}
		SocialUser currentUser = new BSBProfileUser(userNid, null, null, null,
				null, null, null, null, null, listToken, null, aliases);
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

/*
 * Refreshes a device's stored tokens from an Android background intent. onHandleIntent reads the
 * storage base path from config, builds a BSB client with this service as its listener and a
 * UserStorageToken for that path, then calls refreshToken and logs the result. onUpdateUser is the
 * only listener callback that acts: it turns the BSB's device ids into a map from user nid to a
 * one-token list and stores that map. It uses the fields set up in onHandleIntent, so that setup
 * must come first.
 */
package com.dalsavia.games.social.impl.bsbprofile;

import android.app.IntentService;
import android.content.Intent;

import com.dalsavia.games.social.DeviceNetworks;
import com.dalsavia.games.social.SocialNetwork;
import com.dalsavia.games.social.SocialNetworkID;
import com.dalsavia.games.social.SocialNetworkListener;
import com.dalsavia.games.social.exceptions.IncompleteConfigException;
import com.dalsavia.games.social.userstorage.UserStorageToken;
import com.dalsavia.games.social.util.ConfigReader;
import com.dalsavia.games.social.util.Logger;
import com.dalsavia.games.social.util.UserKey;
import com.wordnik.swagger.ApiException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class RefreshTokenService extends IntentService implements SocialNetworkListener {
	
	public final static String REFRESH_TOKEN = "REFRESH_TOKEN";
	
	private BSB mBSB = null;
	
	//For Token Updation
	private UserStorageToken mUserStorageToken;
	private String mBasePath = null;
	
	public RefreshTokenService() {
		super("RefreshTokenService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Logger.logd("RefreshTokenService","intent recieved");	
		try {
			mBasePath = ConfigReader.getString(getApplicationContext(), "BGS_storage_base_path");
			// A blank or missing base path ends the intent here, before mBSB exists, so
			// refreshToken below is never reached with a null client.
			if(StringUtils.isBlank(mBasePath)) {
				throw new IncompleteConfigException("base path not found");
			}
			
			// Passing this makes the service the BSB's listener, so its callbacks land in the
			// methods below.
			mBSB = new BSB(getApplicationContext(),this);
			mUserStorageToken = new UserStorageToken(mBasePath);
			
		} catch (IncompleteConfigException e) {
			e.printStackTrace();
			return;
		}
		boolean refresh = mBSB.refreshToken();
		if(refresh) {
			Logger.logd("GCM token updated","updated token true");
		} else {
			Logger.logd("GCM token update failed","need to retry?");
		}
	}

	/**
	 * Login, permission, error and logout callbacks do nothing here.
	 */
	@Override
	public void onLogin(SocialNetwork socialNetwork) {
		
	}

	@Override
	public void onNewPermission(SocialNetwork socialNetwork) {
		
	}

	@Override
	public void onError(SocialNetwork socialNetwork, Exception e) {
		
		
	}

	@Override
	public void onLogout(SocialNetwork socialNetwork) {
		
		
	}

	/**
	 * Builds and stores new tokens for the supported device ids; socialNetwork must be a BSB or
	 * the cast throws ClassCastException.
	 */
	@Override
	public void onUpdateUser(SocialNetwork socialNetwork) {
		//Token Update
		Map<DeviceNetworks, String> availableDeviceIds = ((BSB) socialNetwork).getAvailableDeviceIds();
		Map<String,List<String>> mapNidTokens = new HashMap<String,List<String>>();
		
		// Only ANDROID, IMEI and MAC entries get a token; other device networks are skipped. Each
		// kept entry maps the nid built from its device id and network name to a list holding that
		// one token.
		for (DeviceNetworks devNetwork : availableDeviceIds.keySet()) {
			if(devNetwork.equals(DeviceNetworks.ANDROID)) {
				String token = mBSB.generateToken(SocialNetworkID.SNID_ANDROID.getName());
				List<String> listToken = new ArrayList<String>();
				listToken.add(token);
				mapNidTokens.put(UserKey.getUserNidFromUserId(availableDeviceIds.get(devNetwork),
				        SocialNetworkID.SNID_ANDROID.getName()), listToken);
			} else if(devNetwork.equals(DeviceNetworks.IMEI)) {
				String token = mBSB.generateToken(SocialNetworkID.SNID_IMEI.getName());
				List<String> listToken = new ArrayList<String>();
				listToken.add(token);
				mapNidTokens.put(UserKey.getUserNidFromUserId(availableDeviceIds.get(devNetwork),
				        SocialNetworkID.SNID_IMEI.getName()), listToken);
			} else if(devNetwork.equals(DeviceNetworks.MAC)) {
				String token = mBSB.generateToken(SocialNetworkID.SNID_MAC.getName());
				List<String> listToken = new ArrayList<String>();
				listToken.add(token);
				mapNidTokens.put(UserKey.getUserNidFromUserId(availableDeviceIds.get(devNetwork),
				        SocialNetworkID.SNID_MAC.getName()), listToken);
			}
		}
		
		// If storing fails, the ApiException is logged and the method returns without the success
		// log.
		try {
			mUserStorageToken.storeTokens(mapNidTokens);
		} catch (ApiException e) {
			e.printStackTrace();

			Logger.logd("onUpdateUser: Token Updated", "Exception token has not been updated");
			return;
		}
		Logger.logd("onUpdateUser: Token Updated", "Reaching here means token has been updated");
	}
}

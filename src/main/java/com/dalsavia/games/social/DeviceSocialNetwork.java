package com.dalsavia.games.social;

import android.content.Context;

import com.dalsavia.games.social.exceptions.IncompleteConfigException;
import com.dalsavia.games.social.impl.android.Android;
import com.dalsavia.games.social.impl.android.AndroidConfig;
import com.dalsavia.games.social.impl.imei.Imei;
import com.dalsavia.games.social.impl.imei.ImeiConfig;
import com.dalsavia.games.social.impl.mac.Mac;
import com.dalsavia.games.social.impl.mac.MacConfig;
import com.dalsavia.games.social.util.DeviceId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The idea of this class is to fetch the device networking interface that is available
 * to the current device, e.g. IMEI, Mac Address or Android ID.
 * The getDeviceSocialNetwork method returns the preferred networking interface available
 * on the device.
 * @see {@link DeviceNetworks} for more information on networking interface types
 * @see {@link Mac} {@link Imei} for information on implementation to fetch networking interfaces
 * 
 */
@Deprecated
public class DeviceSocialNetwork {

	/**
	 * Cached for the process after the first non-null result; later calls ignore their arguments.
	 */
	private static SocialNetwork deviceNetwork = null;
	
	/**
	 * This constructor is made private in order to prevent instantiation of the class.
	 * The only way to obtain a device network is through the
	 * {@link #getDeviceSocialNetwork(Context, SocialNetworkListener, String)} method.
	 */
	private DeviceSocialNetwork(){
	}

	/**
	 * This method fetches the device network.
	 * The network types are tried in order of preference (IMEI, MAC, Android ID);
	 * the first one with a non-blank id on the device is used and cached.
	 * @return SocialNetwork type that represents the networking interface available on the device,
	 * 			or null if none is available
	 * 
	 * @param listener - listener that receives the network callbacks
	 * @throws IncompleteConfigException - thrown if the network configuration is incomplete
	 */
	public static SocialNetwork getDeviceSocialNetwork(Context ctx, SocialNetworkListener listener, String googleProjectId) 
			throws IncompleteConfigException{
		// Once set, later listeners and project ids are ignored. A null result is not cached, so
		// the lookup runs again on the next call.
		if(deviceNetwork != null )
			return deviceNetwork;
		
		DeviceId devIds = new DeviceId(ctx);
		Map<DeviceNetworks, String> availableDeviceIds = devIds.getAvailableDeviceNetworks();
		List<DeviceNetworks> availableDeviceNetworks = new ArrayList<DeviceNetworks>();
		// Collects every network with a non-blank id; the list is not used by the selection below.
		for(DeviceNetworks devNet : DeviceNetworks.values()){
			if(StringUtils.isNotBlank(availableDeviceIds.get(devNet))){
				availableDeviceNetworks.add(devNet);
			}
		}
		
		// Blank or missing ids are skipped, so the choice falls through IMEI, then MAC, then
		// Android ID.
		if(StringUtils.isNotBlank(availableDeviceIds.get(DeviceNetworks.IMEI))) {
			deviceNetwork = new Imei(ctx, listener, new ImeiConfig(googleProjectId));
		}else if(StringUtils.isNotBlank(availableDeviceIds.get(DeviceNetworks.MAC))) {
			deviceNetwork = new Mac(ctx, listener, new MacConfig(googleProjectId));
		}else if(StringUtils.isNotBlank(availableDeviceIds.get(DeviceNetworks.ANDROID))) {
			deviceNetwork = new Android(ctx, listener, new AndroidConfig(googleProjectId));
		}else{
			deviceNetwork = null;
		}
		
		return deviceNetwork;
	}
	
}

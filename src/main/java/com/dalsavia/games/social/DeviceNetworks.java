package com.dalsavia.games.social;

/**
 * This enumeration defines the constants of several commonly available device 
 * networking identification : IMEI number, Wifi MAC Address, Android ID.
 */
public enum DeviceNetworks {
	/**
	 * The order here is only the order of the scan in getDeviceSocialNetwork; the network chosen
	 * follows IMEI, then MAC, then ANDROID.
	 */
	MAC, IMEI, ANDROID;
}

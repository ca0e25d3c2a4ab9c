package com.dalsavia.games.social.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalsavia.games.social.DeviceNetworks;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads hardware and platform identifiers, discarding known placeholder values so callers never
 * receive them as real ids.
 */
public class DeviceId {

	private static final String TAG = "DEVICEID";

	private Context context = null;

	/* Android id set to this value when a device is is unavailable */
	private String[] exceptionalAndroidIds = {
			"9774d56d682e549c", "0123456789abcdef" }; 
	/**
	 * An IMEI of all zeros is treated as no IMEI.
	 */
	private String[] exceptionalImeiNumbers = { "000000000000000" };

	public DeviceId(Context ctx) {
		context = ctx;
	}

	/**
	 * Gets WiFi MAC address.
	 * 
	 * @return WiFi MAC address
	 */
	public String getMacId() {
		WifiManager wimanager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		String macAddress = wimanager.getConnectionInfo().getMacAddress();
		return macAddress;
	}

	/**
	 * Gets UID of bluetooth device
	 * 
	 * @return UID of bluetooth device, null on a device without Bluetooth
	 */
	public String getBluetoothUID() {
		// getDefaultAdapter returns null on devices without Bluetooth.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		String address = adapter != null ? adapter.getAddress() : null;
		return address;
	}

	/**
	 * Gets IMEI number of the device
	 * 
	 * @return IMEI number of the device, returns null on failure to read imei
	 */
	public String getImeiNumber() {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String serial = tm.getDeviceId();

		// check for exceptioanl imei numbers
		if (!Arrays.asList(exceptionalImeiNumbers).contains(serial)) {
			return serial;
		} else {
			return null;
		}
	}

	/**
	 * Gets Android id supplied by the device
	 * 
	 * @return Android id of the device, null of failed to read id
	 */
	public String getAndroidId() {
		String androidId = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);

		// check for exceptional cases
		if (androidId == null) {
			return androidId;
		}

		// Lower-cased before the comparison because the placeholder ids are stored in lower case.
		if (!Arrays.asList(exceptionalAndroidIds).contains(
				androidId.toLowerCase())) {
			return androidId;
		} else {
			return null;
		}
	}

	/**
	 * Gets Available device network id's from the device
	 * 
	 * @return Map of device network to its id, null where unavailable
	 */
	public Map<DeviceNetworks, String> getAvailableDeviceNetworks() {
		Map<DeviceNetworks, String> availableDeviceNetworkMap = new HashMap<DeviceNetworks, String>();
		// Every key is present in the result even when its id is unavailable, so callers can
		// iterate a fixed set of networks.
		availableDeviceNetworkMap.put(DeviceNetworks.MAC, null);
		availableDeviceNetworkMap.put(DeviceNetworks.IMEI, null);
		availableDeviceNetworkMap.put(DeviceNetworks.ANDROID, null);
		String mac, imei, anid;
		mac = this.getMacId();
		imei = this.getImeiNumber();
		anid = this.getAndroidId();

		availableDeviceNetworkMap.put(DeviceNetworks.MAC, mac);
		availableDeviceNetworkMap.put(DeviceNetworks.IMEI, imei);
		availableDeviceNetworkMap.put(DeviceNetworks.ANDROID, anid);
		// This logs the raw device identifiers.
		Log.d(TAG, "Available devicde ids are "
				+ availableDeviceNetworkMap.toString());
		return availableDeviceNetworkMap;
	}

}

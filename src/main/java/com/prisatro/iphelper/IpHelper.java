/*
 * Collects device, network, screen and locale facts and hands most of them to callers as
 * NUL-terminated UTF-8 in caller-supplied byte arrays, through the shared helper getCStr. Anything
 * that reads system services, settings or the package manager uses the static s_appContext, so
 * updateContext must run before those calls, and removeFromPreviousContext clears it again. The
 * display getters catch failures and return 0, while getMACAddr, getAndroidID, getAndroidDeviceID,
 * isTelephonyCapable and isSMSCapable let an exception from a null context reach the caller.
 * getDevID chains three identifier sources into one buffer, and getDevIDBase64 wraps that chain
 * into a Base64 string.
 */
package com.prisatro.iphelper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.prisatro.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class IpHelper {
	private static String logTag = "IPHELPER";
    /**
     * Shared by every context-dependent method here; it is null until updateContext is called and
     * again after removeFromPreviousContext.
     */
    private static Context s_appContext = null;
	private static final boolean TANGO_ALLOW_LINKING = false;

    public static void updateContext(Context context) {
    	Log.e(logTag, "updateContext "+context);
        s_appContext = context;
    }
    
    public static void removeFromPreviousContext() {
    	s_appContext = null;
    }
    
	/**
	 * Writes 4 bytes per non-loopback IPv4 address into consecutive slots and returns how many
	 * were written. The array must hold at least 4 bytes, because room is checked only after a
	 * write. With an 8-byte array, the second address makes foundAddr 2 and 2*4+4=12 > 8, so it
	 * returns 2. A SocketException yields 0, even if some slots were already filled.
	 */
	public static int getLocalIpv4Address(byte[] ipAddrArray) {
		int foundAddr = 0;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				for (Enumeration<InetAddress> enumIpAddr = en.nextElement().getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						if (inetAddress.getAddress().length == 4) { // looks like IPv4 protocol is used
							ipAddrArray[foundAddr * 4 + 0] = inetAddress.getAddress()[0];
							ipAddrArray[foundAddr * 4 + 1] = inetAddress.getAddress()[1];
							ipAddrArray[foundAddr * 4 + 2] = inetAddress.getAddress()[2];
							ipAddrArray[foundAddr * 4 + 3] = inetAddress.getAddress()[3];
							foundAddr++;
							// stop when there is no room left for another 4-byte address
							if (foundAddr * 4 + 4 > ipAddrArray.length)
								return foundAddr;
						}
					}
				}
			}
		} catch (SocketException e) {
            Log.e(logTag, e.toString());
			return 0;
		}
        return foundAddr;
	}
	
	public static int getDpi() {
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager)s_appContext.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(metrics);
			return metrics.densityDpi;
		} catch (Exception e) {
            Log.e(logTag, e.toString());
			return 0;
		}
	}
	
	public static int getScreenWidth() {
		try {
			return s_appContext.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
		} catch (Exception e) {
			Log.e(logTag, e.toString());
    		return 0;
    	}
	}
	
	public static int getScreenHeight() {
		try {
			return s_appContext.getApplicationContext().getResources().getDisplayMetrics().heightPixels;
		} catch (Exception e) {
			Log.e(logTag, e.toString());
    		return 0;
    	}
	}
	
	/**
	 * Writes Build.MODEL and Build.PRODUCT joined by "_", truncated to fit the buffer.
	 */
	public static void getDevName(byte[] devName) {
		String linked_dev_name_str = Build.MODEL+"_"+Build.PRODUCT;

		try {
			getCStr(devName, linked_dev_name_str);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void getOsVersion(byte[] androidOsVersion) {
		String rel = android.os.Build.VERSION.RELEASE;

		try {
			getCStr(androidOsVersion, rel);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static int getSdkInt() {
		return android.os.Build.VERSION.SDK_INT;
	}
	
	/**
	 * True only on API level 7 (ECLAIR_MR1) and below.
	 */
	public static boolean needPersistentConnection() {
		return android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1;
	}

	/**
	 * Leaves the buffer untouched when Wi-Fi info or the MAC string is missing or empty, so
	 * callers see whatever the array held before.
	 */
	public static void getMACAddr(byte[] macAddr) {
        Log.v(logTag, "getMACAddr");
        WifiManager wifiManager = (WifiManager) s_appContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || wifiManager.getConnectionInfo() == null || wifiManager.getConnectionInfo().getMacAddress() == null) {
        	return;
        }
        String s_mac = wifiManager.getConnectionInfo().getMacAddress();
        if (s_mac == null || s_mac.length() <= 0) {
        	return;
        }

        try {
            getCStr(macAddr, s_mac);
        } catch (Exception e) {
            Log.e(logTag, "Error performing getCStr: ", e);
            return;
        }
	}
	
	/**
	 * On success the buffer holds the ID; otherwise it is left as it was and only an error is
	 * logged.
	 */
	public static void getAndroidID(byte[] ID) {
        Log.v(logTag, "getAndroidID");
        String s_id = Settings.Secure.getString(s_appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (s_id != null && s_id.length() > 0) {
            try {
                getCStr(ID, s_id);
                return;
            } catch (Exception e) {
                Log.e(logTag, "Error performing getCStr: ", e);
            }
        }
        Log.e(logTag, "Unable to retrieve a valid Android id");
	}
	
	/**
	 * A device ID of "0" is treated the same as a missing one, which leaves the buffer unchanged
	 * and lets getDevID fall through to its next source.
	 */
	public static void getAndroidDeviceID(byte[] ID) {
        Log.v(logTag, "getAndroidDeviceID");
        TelephonyManager telephonyManager = (TelephonyManager)s_appContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getDeviceId() == null) {
        	return;
        }
        String s_id = telephonyManager.getDeviceId();
        if (s_id == null || s_id.length() <= 0 || ("0").equals(s_id))
        	return;

        try {
        	getCStr(ID, s_id);
        } catch (Exception e) {
            Log.e(logTag, "Error performing getCStr: ", e);
            return;
        }
	}
	
	/**
	 * Tries the telephony device ID, then Build.SERIAL (read by reflection on API 9+), then
	 * ANDROID_ID, stopping at the first that writes a non-empty string. Success is detected by
	 * unique_dev_id[0] != 0, so the caller must pass a zeroed buffer. If every source fails, the
	 * buffer stays all zeros.
	 */
	public static void getDevID(byte[] unique_dev_id) {
        Log.v(logTag, "getDevID");
        getAndroidDeviceID(unique_dev_id);
        if (unique_dev_id[0] != 0)
        	return;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                Class<?> myClass = Class.forName("android.os.Build");
                Field myField = myClass.getField("SERIAL");
                String s_id = (String) myField.get(myField);
                if (s_id != null && s_id.length() > 0) {
                    try {
                        getCStr(unique_dev_id, s_id);
                        return;
                    } catch (Exception e) {
                        Log.e(logTag, "Error performing getCStr: ", e);
                    }
                }
            } catch (Exception e) {
                Log.e(logTag, "Unable to get build serial information");
            }
        }
        getAndroidID(unique_dev_id);
	}
	
	/**
	 * Uses a fresh 256-byte buffer, so a failed lookup decodes to an empty string and encodes to
	 * an empty Base64 result. Returns null only when an exception escapes the lookup or encoding.
	 * The string is re-encoded with the platform default charset before Base64.
	 */
	public static String getDevIDBase64() {
		String unique_dev_id_base64 = null;
		try {
			byte[] unique_dev_id = new byte[256];
			getDevID(unique_dev_id);
			String s = getString(unique_dev_id);
			unique_dev_id_base64 = Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
		} catch (Exception e) {
            Log.e(logTag, "Error performing getString: ", e);
		}
		return unique_dev_id_base64;
	}

	public static void getCountryCode(byte[] country_code) {
		try {
			TelephonyManager m = (TelephonyManager) s_appContext.getSystemService(Context.TELEPHONY_SERVICE);
			String carrier_code = m.getNetworkCountryIso();
			getCStr(country_code, carrier_code);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * When the SIM is not ready, an empty string is written (a lone terminator at index 0). When
	 * the SIM is ready but the operator is null, the buffer is not touched.
	 */
	public static void getCarrierInfo(byte[] network_operator) {
		try {
			TelephonyManager mTelephonyManager = (TelephonyManager)s_appContext.getSystemService(Context.TELEPHONY_SERVICE);
			int simState = mTelephonyManager.getSimState();
			if (simState == TelephonyManager.SIM_STATE_READY) {
				String Operator = mTelephonyManager.getSimOperator();
				if (Operator != null) {
					String mMobile = Operator.substring(0, 3)+Operator.substring(3);
					getCStr(network_operator, mMobile);
				}
			} else {
				getCStr(network_operator, "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Produces language_country, for example "en_US"; with no default country it ends in a bare
	 * "_".
	 */
	public static void getLocale(byte[] locale_str) {
		try {
			String s = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
			getCStr(locale_str, s);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies at most str_arr.length - 1 UTF-8 bytes and then a 0 terminator, so with a 4-byte
	 * array "abcdef" becomes 'a','b','c',0. A multi-byte character can be cut mid-sequence. A
	 * zero-length array throws ArrayIndexOutOfBoundsException on the terminator write.
	 */
	private static void getCStr(byte[] str_arr, String jStr) throws UnsupportedEncodingException {
		byte[] str = jStr.getBytes("UTF-8");
		int length = str.length;
		int i;
		for (i = 0; i < length && i < str_arr.length - 1; ++i)
			str_arr[i] = str[i];
		str_arr[i] = 0;
	}
	
	/**
	 * Decodes up to the first 0 byte, or up to the whole array if it contains none.
	 */
	private static String getString(byte[] str_arr) throws UnsupportedEncodingException {
		int i = 0;
		for (; i < str_arr.length && str_arr[i] != 0; ++i) { }
		return new String(str_arr, 0, i, "UTF-8");
	}
	
	public static boolean isSmartPhone() {
		return true;
	}
	
	/**
	 * Requires both an activity that can handle a tel: call intent and a TelephonyManager
	 * reporting a phone type other than NONE.
	 */
	public static boolean isTelephonyCapable()
	{
		TelephonyManager telMnger = (TelephonyManager) s_appContext.getSystemService(Context.TELEPHONY_SERVICE);
		Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"));
		List<ResolveInfo> list = s_appContext.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		boolean canMakePhoneCall = !list.isEmpty();
		return canMakePhoneCall && telMnger != null && telMnger.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	public static boolean isSMSCapable() {
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		List<ResolveInfo> list = s_appContext.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		return !list.isEmpty();
	}
	
	/**
	 * Below API 17, a WebView is built just to read its user agent, so on those versions this must
	 * run on a thread where a WebView can be created.
	 */
	public static void getUserAgent(byte[] ua) {
		try
        {
            String agent;
            // WebSettings.getDefaultUserAgent is API 17+
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                agent = WebSettings.getDefaultUserAgent(s_appContext);
            }else{
                agent = new WebView(s_appContext).getSettings().getUserAgentString();
            }

			getCStr(ua, agent);
		}
		catch(Exception e)
		{
			e.printStackTrace();			
		}
	}
}

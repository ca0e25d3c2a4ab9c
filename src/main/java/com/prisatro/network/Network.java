/*
 * Tracks the device's active network and current Wi-Fi access point in static fields, seeds them
 * in updateContext, and keeps them fresh in onReceive from connectivity broadcasts, calling
 * sendNetworkChangeMessage after each change. Every static method is synchronized on the class and
 * onReceive locks Network.class, so all code that reads or writes the shared fields takes one
 * lock. updateContext must run first: until it sets the connectivity manager, onReceive drops
 * events and the status and subtype getters return -1. Around a call, enforce3GWhileInCall turns
 * Wi-Fi off when the active network is not Wi-Fi, and restoreCustomerWifiSettingAfterCall puts
 * back the Wi-Fi on/off state recorded beforehand.
 */
package com.prisatro.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.prisatro.util.FileLogger;
import com.prisatro.util.Log;

public class Network extends BroadcastReceiver {
    private static final String TAG = "com.prisatro.network.Network";
    
    /**
     * Null until updateContext succeeds; every entry point checks it, and onReceive treats null as
     * not yet initialized.
     */
    private static ConnectivityManager s_connectivityManager;
    private static WifiManager m_wifiManager;
    /**
     * Holds the last connected network seen; onReceive replaces it only with connected infos, and
     * updateContext sets it to the current active network, which may be null.
     */
    private static NetworkInfo m_networkInUse = null;
    private static WifiInfo m_wifiInUse = null;       // this can be null if the device switched to Wifi, and then switched back to non-wifi
    /**
     * Wi-Fi on/off state captured by updateContext and by each enforcing call, and written back by
     * restoreCustomerWifiSettingAfterCall.
     */
    private static boolean m_customWifiSetting = false;
    /**
     * Set once Wi-Fi was turned off for a call and cleared on restore; while set,
     * enforce3GWhileInCall returns early, so it does not re-capture the setting, which would now
     * read as off.
     */
    private static boolean m_beingEnforced=false;
    
    /**
     * Each failed step logs and returns, leaving the fields after it as they were; when there is
     * no active network, m_networkInUse becomes null and m_wifiInUse keeps its old value.
     */
    public static synchronized void updateContext(Context context) {
        if (context==null) {
            Log.e(TAG, "FATAL: updateContext(context = null)");
            return;
        }

        s_connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (s_connectivityManager == null) {
            Log.e(TAG, "FATAL: getSystemService() = null");
            return;
        }
        m_wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE); 
        if (m_wifiManager == null) {
            Log.e(TAG, "FATAL: getSystemService() = null");
            return;
        }
        // Must follow the Wi-Fi manager lookup, because getCustomerWifiSetting returns false while
        // the manager is null.
        m_customWifiSetting = getCustomerWifiSetting();
        m_networkInUse = s_connectivityManager.getActiveNetworkInfo();
        if (m_networkInUse == null)
            return;
        String msg = "Connectivity Manager set " + m_networkInUse.toString()+ " ";
        if (m_networkInUse.getType() == ConnectivityManager.TYPE_WIFI) {
            // m_wifiInUse is only replaced on a Wi-Fi network with non-null connection info; on
            // any other network it keeps its previous value.
            if (m_wifiManager.getConnectionInfo() != null) {
                m_wifiInUse = m_wifiManager.getConnectionInfo();
                msg += "Wifi " + m_wifiInUse.getBSSID();
            }
        }
        
        Log.i(TAG, msg);
        FileLogger.toFile(msg);
    }
    
    public native void sendNetworkChangeMessage();
    
    /**
     * Only CONNECTIVITY_ACTION is handled: a connected NetworkInfo replaces m_networkInUse,
     * refreshes or clears m_wifiInUse and notifies native code, while a missing or unconnected
     * info is only logged, so m_networkInUse keeps the last connected network.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The static helpers lock the class, so the receiver takes the same lock for the same fields.
        synchronized (Network.class) {
            if (s_connectivityManager==null) {
                Log.i(TAG, "Ignoring pre-init network event (normal during reboot)");
                return;
            }
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {            
                Log.v(TAG, "Handling CONNECTIVITY_ACTION");
                FileLogger.toFile("Handling CONNECTIVITY_ACTION");
                NetworkInfo info = intent
                        .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                        
                if (info != null && info.isConnected()) {
                    if (m_networkInUse != null) {
                        String msg = "old network " + m_networkInUse.toString();
                        Log.v(TAG, msg);
                        FileLogger.toFile(msg);
                    }
                    String msg = "";
                
                    msg += "send network changed " + info.toString()+ " ";
                    m_networkInUse = info;
                    if (m_networkInUse.getType() == ConnectivityManager.TYPE_WIFI) {
                        // The Wi-Fi manager can still be null when updateContext stopped after
                        // setting the connectivity manager.
                        m_wifiInUse = m_wifiManager != null ? m_wifiManager.getConnectionInfo() : null;
                        if (m_wifiInUse != null)
                            msg += "Wifi " + m_wifiInUse.getBSSID() + " ";
                    } else
                        m_wifiInUse = null;
                
                    Log.v(TAG, msg);
                    FileLogger.toFile(msg);
                
                    // Both fields are updated before this call, so anything it reads through the
                    // getters sees the new network.
                    sendNetworkChangeMessage();                
                } else {
                    String msg = "ignored unconnected network change ";
                    if (info != null)
                        msg += info.toString();
                    Log.v(TAG, msg);
                    FileLogger.toFile(msg);
                }            
            } 
        }
    }       
    
    /**
     * True only when both infos carry a non-null BSSID and the strings are equal (compareTo
     * returns 0); it reads the shared static Wi-Fi info under the class lock.
     */
    public boolean isSameWifiAccessPoint(WifiInfo info) {
        synchronized (Network.class) {
            if (info == null || info.getBSSID() == null)
                return false;
        
            if (m_wifiInUse == null || m_wifiInUse.getBSSID() == null || 
                    m_wifiInUse.getBSSID().compareTo(info.getBSSID()) != 0)
                return false;
        
            return true;
        }
    }
    
    /**
     * Asks the connectivity manager again on each call rather than using m_networkInUse; returns
     * the type constant, such as ConnectivityManager.TYPE_WIFI, or -1 when uninitialized, when
     * there is no active network, or when it is unavailable.
     */
    public synchronized static int getNetworkStatus() {
        if (s_connectivityManager==null) {
            Log.e(TAG, "FATAL: s_connectivityManager() = null");
            return -1;
        }
        NetworkInfo info = s_connectivityManager.getActiveNetworkInfo();
        if (info == null) {
            Log.e(TAG, "FATAL: getActiveNetworkInfo() = null");
            return -1;
        }
        return info.isAvailable() ? info.getType() : -1;
    }
    
    /**
     * Same checks as getNetworkStatus, but returns the subtype of the active network.
     */
    public synchronized static int getNetworkSubtype() {
        if (s_connectivityManager==null) {
            Log.e(TAG, "FATAL: s_connectivityManager() = null");
            return -1;
        }
        NetworkInfo info = s_connectivityManager.getActiveNetworkInfo();
        if (info == null) {
            Log.e(TAG, "FATAL: getActiveNetworkInfo() = null");
            return -1;
        }
        return info.isAvailable() ? info.getSubtype() : -1;
    }
    
    /**
     * Reads the cached Wi-Fi info, which onReceive clears when a non-Wi-Fi network connects;
     * returns an empty string when none is recorded.
     */
    public synchronized static String getNetworkBSSID() {
        if (m_wifiInUse == null) {
            Log.e(TAG, "FATAL: m_wifiInUse() = null");
            return "";
        }
        return m_wifiInUse.getBSSID();
    }
    
    /**
     * Always returns true. Example: on mobile data with Wi-Fi enabled but not connected, the
     * setting is captured as true, Wi-Fi is turned off and the flag is set, and restore later
     * turns it back on; on a Wi-Fi network nothing is changed and the flag stays false.
     */
    public synchronized static boolean enforce3GWhileInCall() {
        if (m_beingEnforced) {
            return true;
        }
        
        m_customWifiSetting = getCustomerWifiSetting();
        
        if (s_connectivityManager != null && m_wifiManager != null && 
                m_networkInUse != null && m_networkInUse.getType() != ConnectivityManager.TYPE_WIFI) {
            
            try {
                m_wifiManager.setWifiEnabled(false);
                // Set only after setWifiEnabled returns normally, so a failed attempt lets the
                // next call capture the setting and try again.
                m_beingEnforced=true;
                Log.i(TAG, "enforce3GInCall disabled Wifi"); 
            } catch (RuntimeException e) {
                Log.e(TAG, "Caught RuntimeException exception on disable Wifi service: ", e);  
            }

        }
        return true;
    }
        
    /**
     * Clears the flag first so the next enforce call captures the setting afresh, and calls
     * setWifiEnabled only when the current state differs from the one recorded; always returns
     * true.
     */
    public synchronized static boolean restoreCustomerWifiSettingAfterCall() {
        m_beingEnforced = false; 
        if (m_wifiManager != null) {
            if (m_wifiManager.isWifiEnabled() != m_customWifiSetting) {
                try {
                    m_wifiManager.setWifiEnabled(m_customWifiSetting);
                    Log.v(TAG, "restore CustomerWifiSettingAfterCall() to " + m_customWifiSetting);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Caught RuntimeException exception on restoring Wifi service: ", e);  
                }
            }
        }

        return true;
    }

    /**
     * Counts the Wi-Fi states ENABLED and ENABLING as on, so a radio that is still switching on is
     * recorded as enabled and restored as enabled.
     */
    public synchronized static boolean getCustomerWifiSetting() {
        if (m_wifiManager == null) {
            return false;
        }
        
        if (m_wifiManager.isWifiEnabled()) {
            return true;
        }
        else
        {
            // intermediate states
            return ((m_wifiManager.getWifiState()==WifiManager.WIFI_STATE_ENABLED)||
                (m_wifiManager.getWifiState()==WifiManager.WIFI_STATE_ENABLING));
        }
    }
}

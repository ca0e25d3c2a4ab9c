/*
 * Receives the install-referrer broadcast and saves the referrer under "TTRReferrer" in
 * "TTRPreferences". It then starts ADNetworkInformer with the referrer and passes the same intent
 * on to the Google Analytics campaign receiver, so both see it.
 */
package com.tms.zenmevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.analytics.tracking.android.CampaignTrackingReceiver;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AdRefTracking extends BroadcastReceiver {

	public static final String PREFS_REFERENCE = "PREFS_REFERENCE";

	public boolean isInmobi ;
    
	public AdRefTracking()
	{
		isInmobi = false;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
				
		String referrerString = intent.getExtras().getString("referrer");

		Log.d("ZENMEVEL", " got INSTALL_REFERRER: "
				+ referrerString);
		try {
			URLEncoder.encode(referrerString, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// handed on to the promotions, which report it after the login
		context.getSharedPreferences("TTRPreferences", Context.MODE_PRIVATE).edit()
				.putString("TTRReferrer", referrerString).commit();
		// execute runs asynchronously, so onReceive returns before the network callback completes.
		new ADNetworkInformer().execute(referrerString);
		new CampaignTrackingReceiver().onReceive(context, intent);
	}
	
}

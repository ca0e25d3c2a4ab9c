/*
 * Returns this device's GCM registration id, first checking device and manifest support, and
 * starting registration with SENDER_ID when no id is stored yet.
 */
package com.dalsavia.games.social.experimental;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

public class GCM {
	
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	private static final String TAG = "GCM";

	private Context context = null;
	
	public GCM(Context ctx){
		context = ctx;
	}
	
	public String getGCMToken(){
		// checkDevice and checkManifest throw when the device or manifest cannot use GCM, so the
		// id lookup below is never reached then.
		GCMRegistrar.checkDevice(context);
		
		GCMRegistrar.checkManifest(context);
		
		String regId = GCMRegistrar.getRegistrationId(context);
		
		if(regId.equals("")){
			GCMRegistrar.register(context, SENDER_ID);
			regId = GCMRegistrar.getRegistrationId(context);
		}else{
			Log.v(TAG, "Already registered");
		}
		
		return regId;
		
	}
	
}

/*
 * Starts the app-wide analytics application and then initialises a native session bound to the
 * zenmevel activity, logging when that fails.
 */
package com.tms.zenmevel;

import com.google.analytics.tracking.android.Log;
import com.leanplum.LeanplumApplication;
import com.cydefen.sdk.SessionFactory;

public class ShivaTimeBender extends LeanplumApplication{

	private String TAG = "ShivaTimeBender";
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG);
		
	    // The return value only decides the log line; the app carries on either way.
	    boolean success = SessionFactory.getSession().initForNative(getApplicationContext(),zenmevel.class,
	    										"ShivaTimeBender", "YOUR_TANGO_APP_ID");
	    if( !success )
	    {
	    	Log.v( TAG + "Session.initForNative() failed");
	    }
				
	}
}

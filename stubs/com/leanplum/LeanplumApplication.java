/*
 * Stand-in for the Leanplum analytics SDK's Application base class: it only starts the
 * analytics stand-in (Leanplum) when the application is created.
 */
package com.leanplum;

import android.app.Application;

public class LeanplumApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Leanplum.start(this);
	}
}

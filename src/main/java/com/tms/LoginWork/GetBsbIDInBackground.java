/*
 * Fetches the BSB profile on a background thread through the LoginWork it holds; the strings
 * passed to execute are ignored.
 */
package com.tms.LoginWork;

import android.os.AsyncTask;

import com.tms.zenmevel.logger.DebugLogger;

/**
 * Class to fetch BSB ID in background
 *
 */
public class GetBsbIDInBackground extends AsyncTask<String, Void, Void> {
	private LoginWork loginWork;
	private static final String TAG = "GetBsbIDInBackground";
	@Override
	protected Void doInBackground(String... params) {
		DebugLogger.LogEvents(TAG, "in GetBsbIDInBackground");
		// setLoginWork must be called before execute, since this call uses the field without a
		// null check.
		loginWork.getBsbProfile();
		return null;
	}

	public LoginWork getLoginWork() {
		return loginWork;
	}

	public void setLoginWork(LoginWork loginWork) {
		this.loginWork = loginWork;
	}

}

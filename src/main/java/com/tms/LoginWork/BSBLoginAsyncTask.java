/*
 * Runs the BSB login on a background thread by handing it to the LoginWork it holds; the strings
 * passed to execute are ignored.
 */
package com.tms.LoginWork;

import android.os.AsyncTask;

import com.tms.zenmevel.logger.DebugLogger;

/**
 * Async class for bsb login
 * @see LoginWork
 *
 */
public class BSBLoginAsyncTask extends AsyncTask<String, Void, Void> {
	private LoginWork loginWork;
	private static final String TAG = "MacLoginAsyncTask";
	
	@Override
	protected Void doInBackground(String... params) {
		DebugLogger.LogEvents(TAG, "in mackLoginAsyncTask");
		// setLoginWork must be called before execute, since this call uses the field without a
		// null check.
		loginWork.startBSBLogin();
		return null;
	}

	public LoginWork getLoginWork() {
		return loginWork;
	}

	public void setLoginWork(LoginWork loginWork) {
		this.loginWork = loginWork;
	}
}

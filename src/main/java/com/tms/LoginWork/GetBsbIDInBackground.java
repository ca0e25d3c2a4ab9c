package com.tms.LoginWork;

import android.os.AsyncTask;

import com.tms.zenmevel.logger.DebugLogger;

/**
 * Class to fetch BSB ID in background
 *
 */
public class GetBsbIDInBackground extends AsyncTask<String, Void, Void> {
	/**
	 * Must be set before execute(); doInBackground calls getBsbProfile on it off the UI thread,
	 * with no null check.
	 */
	private LoginWork logger;
	private static final String TAG = "GetBsbIDInBackground";
	@Override
	protected Void doInBackground(String... params) {
		DebugLogger.LogEvents(TAG, "in GetBsbIDInBackground");
		logger.getBsbProfile();
		return null;
	}

	public LoginWork getLogger() {
		return logger;
	}

	public void setLogger(LoginWork logger) {
		this.logger = logger;
	}

}

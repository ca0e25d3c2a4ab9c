/*
 * Stand-in for Google Play services' ConnectionResult (a sign-in service): the status of a
 * connection or a call, and, for a sign-in that needs the user, the screen that resolves it.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SIGN_IN_REQUIRED = 4;
	public static final int NETWORK_ERROR = 7;

	private final int statusCode;
	private final Intent resolution;

	public ConnectionResult(int statusCode, Intent resolution) {
		this.statusCode = statusCode;
		this.resolution = resolution;
	}

	public boolean isSuccess() {
		return statusCode == SUCCESS;
	}

	public boolean hasResolution() {
		return resolution != null;
	}

	/** Starts the resolving screen; its answer comes to the activity's onActivityResult. */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (hasResolution()) {
			try {
				activity.startActivityForResult(resolution, requestCode);
			} catch (ActivityNotFoundException e) {
				throw new IntentSender.SendIntentException(e);
			}
		}
	}
}

/*
 * Runs CoopBridge.compareNSetCount off the UI thread with the first passed score delta.
 */
package com.tms.zenmevel.coop;

import android.os.AsyncTask;

public class CoopCompareAndSetAsynctask extends AsyncTask<Integer, Void, Void> {

	@Override
	protected Void doInBackground(Integer... params) {
		CoopBridge.compareNSetCount(params[0]);
		return null;
	}

}

/*
 * Runs CoopBridge.init on a background thread, because init makes blocking network requests and
 * file writes. The constructor only stores the arguments for that call, and any params passed to
 * execute are ignored.
 */
package com.tms.zenmevel.coop;

import android.app.Activity;
import android.os.AsyncTask;

public class CoopInitializerAsynctask extends AsyncTask<String, Void, Void> {
	
	private Activity activity;
	private CoopCompareNSetCallbacks callback;
	private String filename;
	private String plistpath;
	private String imagepath;
	
	public CoopInitializerAsynctask(Activity ref, CoopCompareNSetCallbacks callback, String filepath, String plistpath, String imagepath) {
		this.activity = ref;
		this.callback = callback;
		this.filename = filepath;
		this.plistpath = plistpath; 
		this.imagepath = imagepath;
	}
	@Override
	protected Void doInBackground(String... params) {
		CoopBridge.init(activity, callback, filename, plistpath, imagepath);
		return null;
	}

}

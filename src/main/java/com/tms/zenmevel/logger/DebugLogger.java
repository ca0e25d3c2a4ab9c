/*
 * Gates verbose logging behind one static flag shared by all callers, so output stays off until
 * setToGO, setisDebug or the three-argument LogEvents turns it on.
 */
package com.tms.zenmevel.logger;

import android.util.Log;

public class DebugLogger {

	private static String TAG = "DebugLogger";
	private static String Tag;
	private static boolean isDebug = false;
	
	/**
	 * Logs under the fixed tag "DebugLogger" and puts the caller's tag inside the message.
	 */
	public static void LogEvents(String Tag,String Output){
		if(isDebug){
		
			Log.v(TAG,Tag+":"+Output);
	
		}
	}
	
	/**
	 * Also overwrites the shared flag, which affects every later call.
	 */
	public static void LogEvents(String Tag,String Output,boolean toLog){
		isDebug=toLog;
		
		if(isDebug){
	
			Log.v(TAG,Tag+":"+Output);
	
		}
	}
	
	/**
	 * Uses the tag stored by setToGO or setTag; if none was stored, the message starts with
	 * "null:".
	 */
	public static void LogEvents(String Output){
		if(isDebug){
		
			Log.v(TAG,Tag+":"+Output);
	
		}
	}
	
	public static void setToGO(boolean turnLog,String Tag){
		DebugLogger.Tag=Tag;
		isDebug=turnLog;
	}

	public static boolean isDebug() {
		return isDebug;
	}

	public static void setisDebug(boolean isDebug) {
		DebugLogger.isDebug = isDebug;
	}

	public static String getTag() {
		return Tag;
	}

	public static void setTag(String tag) {
		Tag = tag;
	}

	
	
}

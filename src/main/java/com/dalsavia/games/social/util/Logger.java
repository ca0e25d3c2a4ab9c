package com.dalsavia.games.social.util;

/**
 * Logging wrapper; all output is currently disabled.
 * 
 */

public class Logger {

	public static void logi(String tag, String msg) {
	}
	
	public static void logd(String tag, String msg) {
	}
	
	public static void loge(String tag, String msg) {
	}

	public static void logv(String tag, String msg) {
	}
}

package com.prisatro.util;

/**
 * Reaches android.util.Log from inside this package, where Log names the library's own logger.
 */
public class AndroidUtilLogUnhider {
	public static int println(int priority, String tag, String msg) {
		return android.util.Log.println(priority, tag, msg);
	}
}

/*
 * Stand-in for the Leanplum analytics service: it records every event and state that the app
 * sends, in order, as "name" or "name {parameters}".
 */
package com.leanplum;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Leanplum {

	public static final List<String> tracked = Collections.synchronizedList(new ArrayList<String>());
	private static boolean started;

	public static void start(Context context) {
		started = true;
	}

	public static boolean hasStarted() {
		return started;
	}

	public static void track(String event) {
		tracked.add(event);
	}

	public static void track(String event, double value) {
		tracked.add(event + " " + value);
	}

	public static void track(String event, Map<String, ?> params) {
		tracked.add(event + " " + params);
	}

	public static void advanceTo(String state) {
		tracked.add("state " + state);
	}
}

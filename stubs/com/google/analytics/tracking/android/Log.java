/*
 * Stand-in for Google Analytics' logger: it keeps each message that the app logs through it.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Log {

	public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	public static void v(String message) {
		messages.add(message);
	}
}

/*
 * Stand-in for the native core's logger: it keeps each UI event that it is given, as its keys and
 * values in order.
 */
package com.prisatro.corefacade.logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CoreLogger {

	public static final List<String> uiEvents = Collections.synchronizedList(new ArrayList<String>());

	public void logUIEvent(KeyValueCollection kv) {
		uiEvents.add(kv.toString());
	}
}

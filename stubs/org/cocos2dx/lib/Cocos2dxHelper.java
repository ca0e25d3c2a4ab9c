/*
 * Stand-in for the Cocos2d-x game engine's helper: it knows the package of the running game and
 * records the calls that the Java side makes into the native game, in order.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxHelper {

	private static String packageName;
	public static final List<String> engineCalls = Collections.synchronizedList(new ArrayList<String>());

	public static void init(Cocos2dxActivity activity) {
		packageName = activity.getApplicationInfo().packageName;
	}

	public static String getCocos2dxPackageName() {
		return packageName;
	}

	public static void callEngine(String call) {
		engineCalls.add(call);
	}
}

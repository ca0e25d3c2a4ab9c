/*
 * Stand-in for the Cocos2d-x game engine's activity (the engine is not rebuilt here).
 * runOnGLThread runs the task at once on the calling thread, as the engine's single GL thread would
 * run it later; every call meant for the native game is recorded in Cocos2dxHelper.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

	public void runOnGLThread(Runnable runnable) {
		runnable.run();
	}
}

/*
 * Base for the screen controllers. init stores the activity that start and stop act on, so it must
 * be called first. isApiAtLeast compares the running SDK level.
 */
package com.selsafen.utils.screen;

import android.app.Activity;
import android.os.Build;

/** During a call, shows the call screen over the lock screen and keeps it on. */
public abstract class ScreenController {
	protected Activity activity;

	public static boolean isApiAtLeast(int level) {
		return Build.VERSION.SDK_INT >= level;
	}

	public void init(Activity activity) {
		this.activity = activity;
	}

	public abstract void start();

	public abstract void stop();
}

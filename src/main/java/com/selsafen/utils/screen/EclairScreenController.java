/*
 * Adds one fixed set of window flags on start and clears exactly that set on stop; init must have
 * set the activity first.
 */
package com.selsafen.utils.screen;

import android.view.WindowManager;

/** Uses the window's flags to show over the lock screen, turn the screen on and keep it on. */
public class EclairScreenController extends ScreenController {
	private static final int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
			| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

	@Override
	public void start() {
		activity.getWindow().addFlags(flags);
	}

	@Override
	public void stop() {
		activity.getWindow().clearFlags(flags);
	}
}

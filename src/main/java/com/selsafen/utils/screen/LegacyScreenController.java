/*
 * Disables the keyguard through a keyguard lock and keeps the screen on while started. stop
 * re-enables the keyguard and clears the flag.
 */
package com.selsafen.utils.screen;

import android.app.KeyguardManager;
import android.content.Context;
import android.view.WindowManager;

/** For old devices: lifts the keyguard with a keyguard lock and keeps the screen on. */
public class LegacyScreenController extends ScreenController {
	private KeyguardManager.KeyguardLock keyguardLock;

	@Override
	public void start() {
		keyguardLock = ((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE))
				.newKeyguardLock("dialer:call");
		keyguardLock.disableKeyguard();
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void stop() {
		// The null check lets stop run twice, or without a prior start, without touching the
		// keyguard.
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
		}
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}

package com.selsafen.utils.screen;

import android.app.Activity;

/** What keeps the call screen usable during a call; ScreenController implements it. */
public interface ScreenHelper {
	void init(Activity activity);

	void start();

	void stop();
}

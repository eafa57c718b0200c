/*
 * Small static helpers: a blank-string test, freeing the recorder, reading the stored balance, and
 * starting ProximityService when a call connects.
 */
package com.selsafen.utils;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.selsafen.sip.media.MediaManager;
import com.selsafen.ui2.AppConfig;
import com.selsafen.ui2.MainActivity;

public class StringUtils {

	public static boolean isNotEmpty(String text) {
		// Null and whitespace-only text both count as empty.
		return text != null && text.trim().length() > 0;
	}

	/** Frees a microphone that the app's call audio still holds. */
	public static void releaseMicrophone() {
		MediaManager.player().releaseRecorder();
	}

	/** The balance the operator last sent ("bal"), as the login or reconnect reply stored it. */
	public static String fetchBalance() {
		// Gives an empty string when no balance has been stored.
		return PreferenceManager.getDefaultSharedPreferences(MainActivity.appContext)
				.getString(AppConfig.balancePreference, "");
	}

	/** A call was answered: the proximity sensor darkens the screen while it lasts. */
	public static void onCallConnected(Context context) {
		// If the service is already running, Android creates no second instance.
		context.startService(new Intent(context, ProximityService.class));
	}
}

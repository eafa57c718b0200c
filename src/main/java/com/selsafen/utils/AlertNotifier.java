/*
 * Starts the ring, then opens the incoming-call screen, whose Answer and Reject stop it.
 * FLAG_ACTIVITY_NEW_TASK lets an activity start from a context that isn't an activity, such as a
 * service.
 */
package com.selsafen.utils;

import android.content.Context;
import android.content.Intent;

import com.selsafen.ui2.IncomingCallActivity;
import com.selsafen.ui2.SettingsPreferenceActivity;

/** Tells the user of an incoming call: the ring, and the incoming-call screen. */
public class AlertNotifier {
	public static void notifyUser(Context context) {
		SettingsPreferenceActivity.getMediaManager().ring(context);
		context.startActivity(new Intent(context, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}

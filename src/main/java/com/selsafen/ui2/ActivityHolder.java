/*
 * Static slot for the open incoming-call screen, null when none is open.
 */
package com.selsafen.ui2;

import android.app.Activity;

/** The incoming-call screen while it is open, so that a caller who gives up can close it. */
public class ActivityHolder {
	public static Activity activity;
}

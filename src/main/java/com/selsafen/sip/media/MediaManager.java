/*
 * Holds the process-wide RtpPlayer, created lazily by player() and freed by release(), while each
 * MediaManager object rings on its own. The static methods share the class lock; ring() and stop()
 * lock the instance.
 */
package com.selsafen.sip.media;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;

/** Owns the call audio (one RtpPlayer) and the ring of an incoming call. */
public class MediaManager {
	/**
	 * Shared by every call, so its port stays the same from one offer to the next until release().
	 */
	private static RtpPlayer player;
	private Ringtone ringtone;

	/** Opens the RTP socket that calls offer, once. */
	public static synchronized void init() {
		if (player == null) {
			player = new RtpPlayer();
		}
	}

	/** Stops the call audio and frees the RTP socket. */
	public static synchronized void release() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	public static synchronized RtpPlayer player() {
		// After release(), the next call opens a new RTP socket, usually on a new port.
		init();
		return player;
	}

	/** Rings with the phone's ringtone until stop(). */
	public synchronized void ring(Context context) {
		// Stopping first means a second ring() replaces the first instead of playing both.
		stop();
		ringtone = RingtoneManager.getRingtone(context,
				RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
		if (ringtone != null) {
			ringtone.play();
		}
	}

	/** Stops the ring. */
	public synchronized void stop() {
		if (ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}
	}
}

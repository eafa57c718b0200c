/*
 * A static latch shared with the UI: the test and set run under the class lock, so only the first
 * lost refresh broadcasts until ended is cleared.
 */
package com.selsafen.sip;

/**
 * Reports a lost registration once as status 2018. MainActivity sets ended back to false before it
 * reconnects or signs out, which arms the next report.
 */
public class PresenceNotifier {
	public static volatile boolean ended = false;

	static synchronized void registrationLost(SipEngine engine) {
		if (!ended) {
			ended = true;
			engine.broadcast(2018);
		}
	}
}

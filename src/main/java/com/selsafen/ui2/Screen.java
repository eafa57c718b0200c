/*
 * Callbacks for an invalid opcode, a response, or a timeout.
 */
package com.selsafen.ui2;

import org.zoolu.b.f.e;

/** The screen that SipEngine reports a provisioning request's outcome to. */
public interface Screen {
	void onInvalidOpcode();

	void onResponse(e response);

	void onTimeout();
}

/*
 * Static slot that CallManager fills from the caller's From header when an INVITE arrives.
 */
package com.selsafen.sip;

/** The party of the current incoming call. */
public class CallInfo {
	public static volatile String remoteNumber;
}

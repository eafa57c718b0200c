/*
 * Plain data holder with no behaviour of its own; Registrar sends to outboundHost:outboundPort
 * when outboundHost is non-empty, otherwise to host:port.
 */
package com.selsafen.account;

/** The SIP account that SipEngine registers, as SettingsPreferenceActivity.loadSettings builds it. */
public class AccountConfig {
	public String userName, password, host, displayName, outboundHost, opcode, realm;
	public int port, outboundPort;
	public boolean configured;
}

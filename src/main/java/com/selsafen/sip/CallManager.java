/*
 * Drives a single SIP dialog whose state lives in the CallManager fields. The UI calls call,
 * answer, reject, hangUp and sendDtmf. The SipEngine receiver thread delivers incoming requests to
 * onRequest. Answers to an outgoing INVITE come back through the Handler passed to engine.send, on
 * the receiver or timer thread. Every entry point is synchronized on this object, so the threads
 * never see a half-changed call. end() is the single way back to idle, and it also stops the
 * RtpPlayer audio.
 */
package com.selsafen.sip;

import com.selsafen.sip.media.MediaManager;

import java.net.InetSocketAddress;

import org.zoolu.b.f.e;

/**
 * One call at a time, placed or received: INVITE with an SDP offer for PCMU over RTP, the answers
 * broadcast as status codes, BYE, CANCEL, and DTMF digits as SIP INFO.
 */
public class CallManager {
	/**
	 * States run idle to ringing (INVITE sent or received), ringing to active (2xx received or
	 * answer()), and back to idle only through end().
	 */
	private static final int idle = 0, ringing = 1, active = 2;

	private final SipEngine engine;
	private int state = idle;
	private boolean outgoing;
	/**
	 * localParty carries this side's tag; remoteParty takes the far tag from a 2xx To header;
	 * remoteTarget is the bare URI that in-dialog requests go to.
	 */
	private String callId, localParty, remoteParty, remoteTarget;
	/**
	 * The CSeq of the last request sent in this dialog: an outgoing call starts at 1 with its
	 * INVITE, an incoming one at 0 so the first BYE or INFO uses 1.
	 */
	private int cseq;
	private e invite;
	private InetSocketAddress peer;

	CallManager(SipEngine engine) {
		this.engine = engine;
	}

	public synchronized boolean isInCall() {
		return state != idle;
	}

	/** Calls the number through the operator's server. */
	public synchronized void call(String number) {
		if (state != idle) {
			return;
		}
		Registrar registrar = engine.registrar;
		// register() loads the stored settings into registrar.account before it sends anything, so
		// account.host below is set even while the REGISTER answer is still pending.
		if (registrar.account == null) {
			registrar.register();
		}
		peer = registrar.outbound;
		outgoing = true;
		state = ringing;
		callId = SipEngine.newCallId();
		cseq = 1;
		localParty = "<" + registrar.aor() + ">;tag=" + SipEngine.newTag();
		remoteTarget = "sip:" + number + "@" + registrar.account.host;
		remoteParty = "<" + remoteTarget + ">";
		invite = offer(engine.newRequest("INVITE", remoteTarget, peer, localParty, remoteParty, callId, cseq));
		// The Call-ID is captured so that a late answer or timeout for an earlier call cannot end
		// or change the current one.
		final String id = callId;
		engine.send(invite, peer, new SipEngine.Handler() {
			@Override
			public void onResponse(e response) {
				answered(id, response);
			}

			@Override
			public void onTimeout() {
				// This fires only when no answer at all came within SipEngine.timeoutMs, because
				// any answer, even a provisional one, cancels the timeout.
				if (end(id)) {
					engine.broadcast(2003);
				}
			}
		});
	}

	private synchronized void answered(String id, e response) {
		int code = response.code();
		// Every final answer gets an ACK, even one for a call already ended, since the id check
		// below comes after it.
		if (code >= 200) {
			ack(response);
		}
		if (!id.equals(callId)) {
			return;
		}
		if (code >= 200 && code < 300) {
			remoteParty = response.get("To");
			String contact = response.get("Contact");
			if (contact != null) {
				remoteTarget = contact.replaceAll(".*<|>.*", "");
			}
			state = active;
			startMedia(response.body());
		} else if (code >= 300) {
			end(id);
		}
		// For example, 180 maps to 2009, 200 to 2008 and 486 (not in the table, but at least 300)
		// to 2007; 101 maps to nothing and is not broadcast.
		int status = SipEngine.statusFor("INVITE", code);
		if (status != -1) {
			engine.broadcast(status);
		}
	}

	private void ack(e response) {
		e ack = engine.newRequest("ACK", remoteTarget, peer, localParty, response.get("To"),
				response.get("Call-ID"), Integer.parseInt(response.get("CSeq").split(" ")[0]));
		engine.sendRaw(ack, peer);
	}

	/** Answers the ringing incoming call and starts its audio. */
	public synchronized void answer() {
		if (state != ringing || outgoing) {
			return;
		}
		// The 200 carries this side's SDP and Contact through offer(), and its To gets localParty
		// so that it includes the local tag sent with the 180.
		engine.sendRaw(offer(e.response(invite, 200, "OK").set("To", localParty)), peer);
		state = active;
		startMedia(invite.body());
		engine.broadcast(2008);
	}

	/** Refuses the ringing incoming call. */
	public synchronized void reject() {
		if (state != ringing || outgoing) {
			return;
		}
		engine.sendRaw(e.response(invite, 603, "Decline").set("To", localParty), peer);
		end(callId);
		engine.broadcast(2002);
	}

	/** Ends the call: BYE once answered, CANCEL while an outgoing call rings. */
	public synchronized void hangUp() {
		if (state == idle) {
			return;
		}
		if (state == active) {
			engine.sendRaw(inDialog("BYE"), peer);
		} else if (outgoing) {
			// The CANCEL copies the INVITE's Via and CSeq number so that the server can match it
			// to the pending INVITE.
			e cancel = e.request("CANCEL", invite.uri()).add("Via", invite.get("Via")).add("Max-Forwards", "70")
					.add("From", localParty).add("To", remoteParty).add("Call-ID", callId)
					.add("CSeq", cseq + " CANCEL");
			engine.sendRaw(cancel, peer);
		} else {
			// This is an incoming call still ringing, so it is declined like reject().
			engine.sendRaw(e.response(invite, 603, "Decline").set("To", localParty), peer);
		}
		end(callId);
		engine.broadcast(2003);
	}

	/** Sends a key pad digit to the far end. */
	public synchronized void sendDtmf(String digit) {
		if (state == active) {
			engine.sendRaw(inDialog("INFO").body("application/dtmf-relay", "Signal=" + digit + "\r\nDuration=160\r\n"),
					peer);
		}
	}

	private e inDialog(String method) {
		// The pre-increment gives each in-dialog request a CSeq one above the last, for example
		// BYE 2 after INVITE 1.
		return engine.newRequest(method, remoteTarget, peer, localParty, remoteParty, callId, ++cseq);
	}

	/** Requests from the server: a call to this user, or the far end ending the call. */
	synchronized void onRequest(e request, InetSocketAddress from) {
		String method = request.method();
		// While idle, callId is null, so no request counts as part of the call.
		boolean sameCall = request.get("Call-ID").equals(callId);
		if (method.equals("INVITE")) {
			// Any second INVITE, whether during ringing or during a call, is refused with 486 and
			// leaves the current call untouched.
			if (state != idle) {
				engine.sendRaw(e.response(request, 486, "Busy Here"), from);
				return;
			}
			invite = request;
			peer = from;
			outgoing = false;
			state = ringing;
			callId = request.get("Call-ID");
			cseq = 0;
			localParty = request.get("To") + ";tag=" + SipEngine.newTag();
			remoteParty = request.get("From");
			String contact = request.get("Contact");
			// Without a Contact header, requests to the caller go to the URI inside its From
			// header.
			remoteTarget = contact != null ? contact.replaceAll(".*<|>.*", "") : remoteParty.replaceAll(".*<|>.*", "");
			CallInfo.remoteNumber = e.user(remoteParty);
			engine.sendRaw(e.response(request, 180, "Ringing").set("To", localParty), from);
			engine.broadcast(2011);
		} else if (method.equals("ACK")) {
			// The ACK to the local 200 needs no answer and changes no state.
			return;
		} else if (method.equals("CANCEL")) {
			engine.sendRaw(e.response(request, 200, "OK"), from);
			// The CANCEL always gets its own 200; the original INVITE gets a 487 only when the
			// CANCEL belongs to the incoming call that is still ringing.
			if (sameCall && state == ringing && !outgoing) {
				engine.sendRaw(e.response(invite, 487, "Request Terminated").set("To", localParty), from);
				end(callId);
				engine.broadcast(2005);
			}
		} else if (method.equals("BYE")) {
			engine.sendRaw(e.response(request, 200, "OK"), from);
			// end() returns false when this side already ended the call, so 2004 is not broadcast
			// after a local hang-up.
			if (sameCall && end(callId)) {
				engine.broadcast(2004);
			}
		} else {
			// Other methods such as INFO get 200 inside the call, OPTIONS always gets 200, and
			// anything else gets 481.
			engine.sendRaw(e.response(request, sameCall || method.equals("OPTIONS") ? 200 : 481,
					sameCall || method.equals("OPTIONS") ? "OK" : "Call/Transaction Does Not Exist"), from);
		}
	}

	/** Forgets the call and stops its audio; false when it had already ended. */
	private boolean end(String id) {
		// The id check makes end() idempotent; only the first caller for a call gets true, so its
		// status is broadcast only once.
		if (state == idle || !id.equals(callId)) {
			return false;
		}
		state = idle;
		callId = null;
		// Only the audio threads stop; the RTP socket stays open for the next call's SDP.
		MediaManager.player().stop();
		return true;
	}

	private void startMedia(String sdp) {
		String host = null;
		int port = 0;
		// The last c=IN IP4 and m=audio lines win; "m=audio 40000 RTP/AVP 0" gives port 40000.
		for (String line : sdp.split("\r?\n")) {
			if (line.startsWith("c=IN IP4 ")) {
				host = line.substring(9).trim();
			} else if (line.startsWith("m=audio ")) {
				port = Integer.parseInt(line.split(" ")[1]);
			}
		}
		// When the SDP lacks either line, the call still becomes active but no audio starts.
		if (host != null && port > 0) {
			MediaManager.player().start(engine, new InetSocketAddress(host, port));
		}
	}

	/** Adds this device's Contact and its SDP (PCMU over RTP at the RtpPlayer's port) to the message. */
	private e offer(e message) {
		// This is the address this device uses toward the peer, so the Contact and SDP point where
		// the peer can reach it.
		String host = engine.localHost(peer);
		message.add("Contact", "<sip:" + engine.registrar.account.userName + "@" + host + ":" + engine.localPort() + ">");
		return message.body("application/sdp", sdp(host, MediaManager.player().getPort()));
	}

	static String sdp(String host, int port) {
		// Seconds since the epoch serve as both the session id and its version.
		long session = System.currentTimeMillis() / 1000;
		return "v=0\r\no=- " + session + " " + session + " IN IP4 " + host + "\r\ns=call\r\nc=IN IP4 " + host
				+ "\r\nt=0 0\r\nm=audio " + port + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=sendrecv\r\n";
	}
}

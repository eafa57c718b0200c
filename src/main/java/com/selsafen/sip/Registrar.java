/*
 * Owns the one registration of the app. register() loads the account and sends the first REGISTER.
 * answered() handles one digest challenge by resending, and on success schedules a refresh on the
 * engine's timer thread that calls send() again. All REGISTERs share one Call-ID, one From tag and
 * a rising CSeq. account and outbound are also read by CallManager. Errors are broadcast only for
 * the first registration; a failed refresh shows up through AppConfig.registered and the single
 * PresenceNotifier report.
 */
package com.selsafen.sip;

import com.selsafen.account.AccountConfig;
import com.selsafen.ui2.AppConfig;
import com.selsafen.ui2.SettingsPreferenceActivity;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.zoolu.b.f.e;

/**
 * Keeps the account registered: REGISTER with digest authentication, refreshed at half the
 * granted time. A refresh that gets no answer is reported once through PresenceNotifier.
 */
public class Registrar {
	/**
	 * The expiry asked for, in seconds, and the one assumed when the answer carries no Expires
	 * header.
	 */
	private static final int expires = 3600;

	private final SipEngine engine;
	/**
	 * Both stay null until the first register(); CallManager reads them directly.
	 */
	AccountConfig account;
	InetSocketAddress outbound;
	/**
	 * Kept for the life of this Registrar, so every REGISTER, refresh and unregister belongs to
	 * the same registration.
	 */
	private final String callId = SipEngine.newCallId();
	private final String tag = SipEngine.newTag();
	private int cseq = 1;
	/**
	 * The realm and nonce of the last challenge; refreshes reuse them, and a stale nonce gets one
	 * more challenge and retry.
	 */
	private String realm, nonce;
	private ScheduledFuture<?> refresh;

	Registrar(SipEngine engine) {
		this.engine = engine;
	}

	/** Registers the account of the stored settings. */
	synchronized void register() {
		account = SettingsPreferenceActivity.loadSettings(engine);
		outbound = account.outboundHost.isEmpty() ? new InetSocketAddress(account.host, account.port)
				: new InetSocketAddress(account.outboundHost, account.outboundPort);
		// Clearing the nonce makes the first request go without Authorization.
		nonce = null;
		send(expires, false, false);
	}

	/** Stops refreshing and, when registered, unregisters (Expires 0). */
	public synchronized void stop() {
		if (refresh != null) {
			refresh.cancel(false);
			refresh = null;
		}
		// Expires 0 is sent only when a registration exists to remove.
		if (AppConfig.registered && account != null) {
			send(0, false, false);
		}
		AppConfig.registered = false;
	}

	String aor() {
		return "sip:" + account.userName + "@" + account.host;
	}

	private synchronized void send(final int expires, final boolean isRefresh, final boolean retried) {
		String uri = "sip:" + account.host + ":" + account.port;
		e request = engine.newRequest("REGISTER", uri, outbound, "<" + aor() + ">;tag=" + tag, "<" + aor() + ">",
				callId, cseq++);
		request.add("Contact", "<sip:" + account.userName + "@" + engine.localHost(outbound) + ":"
				+ engine.localPort() + ">").add("Expires", String.valueOf(expires));
		if (nonce != null) {
			request.add("Authorization", authorization("REGISTER", uri));
		}
		// An unregister has no Handler, so nothing waits for its answer or reports a timeout.
		if (expires == 0) {
			engine.sendRaw(request, outbound);
			return;
		}
		engine.send(request, outbound, new SipEngine.Handler() {
			@Override
			public void onResponse(e response) {
				answered(response, isRefresh, retried);
			}

			@Override
			public void onTimeout() {
				AppConfig.registered = false;
				if (isRefresh) {
					PresenceNotifier.registrationLost(engine);
				} else {
					engine.broadcast(1001);
				}
			}
		});
	}

	private synchronized void answered(e response, boolean isRefresh, boolean retried) {
		int code = response.code();
		// Only one challenge is answered: the retry sets retried, so a second 401 falls through
		// and is reported as 403 below.
		if (code == 401 && !retried) {
			String challenge = response.get("WWW-Authenticate");
			realm = e.quoted(challenge, "realm");
			nonce = e.quoted(challenge, "nonce");
			send(expires, isRefresh, true);
			return;
		}
		if (code >= 200 && code < 300) {
			AppConfig.registered = true;
			AppConfig.connecting = false;
			String granted = response.get("Expires");
			// A granted 3600 schedules the refresh after 1,800,000 ms (half the time); a granted 0
			// still waits at least 1 ms.
			int seconds = granted == null ? expires : Integer.parseInt(granted.trim());
			// The new refresh replaces the pending one, so one refresh chain runs at a time.
			if (refresh != null) {
				refresh.cancel(false);
			}
			refresh = engine.timers.schedule(new Runnable() {
				@Override
				public void run() {
					send(expires, true, false);
				}
			}, Math.max(1, seconds * 500L), TimeUnit.MILLISECONDS);
			// A successful refresh broadcasts nothing; only the first registration reports status
			// 1000.
			if (isRefresh) {
				return;
			}
		} else if (code >= 300) {
			AppConfig.registered = false;
		}
		// A second 401 becomes 403 (wrong password); another code of 300 or more that is not in
		// the table, such as 404, becomes 1001.
		int status = SipEngine.statusFor("REGISTER", code == 401 ? 403 : code);
		if (status != -1) {
			engine.broadcast(status);
		}
	}

	/** The digest (RFC 2617, no qop) for the last challenge. */
	String authorization(String method, String uri) {
		// HA1 is md5(user:realm:password), and the response is md5(HA1:nonce:md5(method:uri)).
		String ha1 = md5(account.userName + ":" + realm + ":" + account.password);
		String response = md5(ha1 + ":" + nonce + ":" + md5(method + ":" + uri));
		return "Digest username=\"" + account.userName + "\", realm=\"" + realm + "\", nonce=\"" + nonce
				+ "\", uri=\"" + uri + "\", response=\"" + response + "\", algorithm=MD5";
	}

	static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			// %032x keeps leading zeros that BigInteger drops, so the hash is always 32 hex
			// digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}
}

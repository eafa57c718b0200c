/*
 * Runs as one foreground service with one UDP socket shared by Registrar, CallManager and the
 * provisioning request. A daemon thread reads the socket. Requests go to CallManager.onRequest.
 * Responses are matched to the Handler of their request by Call-ID and CSeq in the pending map.
 * One timer thread runs the request timeouts and the registration refresh. Everything depends on
 * onCreate having run: the static instance, the socket and the managers exist only from then until
 * close(), which ends the call and unregisters before the socket shuts.
 */
package com.selsafen.sip;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.salampakistan.dialer.app.R;
import com.selsafen.ui2.AppConfig;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.Screen;
import com.selsafen.ui2.StartActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.zoolu.b.f.e;

/**
 * The app's SIP user agent over UDP, run as a foreground service: the operator's provisioning
 * request, registration (Registrar) and calls (CallManager). Outcomes reach MainActivity as
 * status broadcasts and the current Screen as callbacks.
 */
public class SipEngine extends Service {
	/**
	 * Milliseconds a request waits for a first answer before its Handler's onTimeout runs.
	 */
	static final int timeoutMs = 3000;
	private static final String channel = "sip";

	/** SIP answers, as "METHOD code", and the status codes they are broadcast as. */
	private static final Map<String, Integer> status = new HashMap<String, Integer>();
	static {
		status.put("REGISTER 200", 1000);
		status.put("REGISTER 403", 403); // wrong password or unknown user
		status.put("REGISTER 503", 2013); // the opcode is suspended
		status.put("REGISTER 603", 2016); // the account is blocked
		status.put("INVITE 100", 2010);
		status.put("INVITE 180", 2009);
		status.put("INVITE 183", 2009);
		status.put("INVITE 200", 2008);
		status.put("INVITE 403", 2017); // past the account's call limit
	}

	/**
	 * Set at the end of onCreate and cleared in close(), so getController() works only while the
	 * service is running.
	 */
	private static volatile SipEngine instance;

	public CallManager callManager;
	Registrar registrar;
	private DatagramSocket socket;
	final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Keyed by Call-ID plus the full CSeq header, for example "abc 2 INVITE", which an answer
	 * repeats.
	 */
	private final Map<String, Pending> pending = new ConcurrentHashMap<String, Pending>();

	/** What waits for the answers to one request. */
	interface Handler {
		void onResponse(e response);

		void onTimeout();
	}

	/**
	 * One waiting request: the Handler to call and the timeout task that any answer cancels.
	 */
	private static final class Pending {
		final Handler handler;
		ScheduledFuture<?> timeout;

		Pending(Handler handler) {
			this.handler = handler;
		}
	}

	public static SipEngine getInstance() {
		return instance;
	}

	public static Registrar getController() {
		return instance.registrar;
	}

	/** The status code an answer to a request is broadcast as, or -1 for none. */
	static int statusFor(String method, int code) {
		Integer mapped = status.get(method + " " + code);
		if (mapped != null) {
			return mapped;
		}
		// Codes not in the table: for example ("INVITE", 486) gives 2007, ("REGISTER", 404) gives
		// 1001, and ("INVITE", 181) or ("OPTIONS", 500) give -1.
		if (code < 300) {
			return -1;
		}
		return method.equals("INVITE") ? 2007 : method.equals("REGISTER") ? 1001 : -1;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// The socket binds any free port; that port also appears in every Via and Contact.
			socket = new DatagramSocket();
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
		registrar = new Registrar(this);
		callManager = new CallManager(this);
		// instance is published only after both managers exist, so getController() never sees a
		// null registrar.
		instance = this;
		Thread receiver = new Thread(new Runnable() {
			@Override
			public void run() {
				receive();
			}
		}, "sip-receiver");
		// As a daemon, the receiver cannot keep the process alive; it ends when close() shuts the
		// socket.
		receiver.setDaemon(true);
		receiver.start();
		NotificationManager manager = getSystemService(NotificationManager.class);
		// A notification channel must exist before startForeground can post the ongoing
		// notification.
		manager.createNotificationChannel(
				new NotificationChannel(channel, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		startForeground(1, new Notification.Builder(this, channel).setContentTitle(getString(R.string.app_name))
				.setSmallIcon(android.R.drawable.sym_action_call).setOngoing(true).build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after killing it.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		close();
		super.onDestroy();
	}

	/** Provisioning for the login screen: config is the prefixed opcode. */
	public void register(String config) {
		provision(config, StartActivity.instance);
	}

	/** The same provisioning request for the dialer, after the registration was lost. */
	public void reconnect(String opcode) {
		provision(opcode, MainActivity.instance);
	}

	/** Registers the account of the stored settings. */
	public void register() {
		registrar.register();
	}

	/** Ends any call, unregisters, closes the socket and timers, and stops the service. */
	public void shutdown() {
		close();
		stopSelf();
	}

	private void close() {
		// close() runs once; shutdown() followed by onDestroy finds the socket already closed.
		if (socket.isClosed()) {
			return;
		}
		// The hang-up and the unregister both send through the socket, so they run before it
		// closes.
		callManager.hangUp();
		registrar.stop();
		timers.shutdown();
		socket.close();
		// A newer service instance that already replaced this one is left in place.
		if (instance == this) {
			instance = null;
		}
	}

	/**
	 * Asks the opcode's server for the account's settings. 200 goes to the screen's onResponse,
	 * any refusal (404: unknown opcode) to onInvalidOpcode, and no answer to onTimeout.
	 */
	private void provision(String opcode, final Screen screen) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		InetSocketAddress server = operatorServer(opcode, prefs);
		String user = prefs.getString(AppConfig.userNamePreference, "");
		e request = newRequest("OPTIONS", "sip:" + opcode + "@" + server.getHostString(), server,
				"<sip:" + user + "@" + server.getHostString() + ">;tag=" + newTag(),
				"<sip:" + opcode + "@" + server.getHostString() + ">", newCallId(), 1);
		// The saved user name travels in X-User, next to the opcode in the request URI.
		request.add("X-User", user);
		send(request, server, new Handler() {
			@Override
			public void onResponse(e response) {
				// Provisional answers reach this Handler but change nothing on the screen.
				if (response.code() == 200) {
					screen.onResponse(response);
				} else if (response.code() >= 300) {
					screen.onInvalidOpcode();
				}
			}

			@Override
			public void onTimeout() {
				screen.onTimeout();
			}
		});
	}

	/** The opcode's server from the saved map, else the outbound preferences, else the default. */
	static InetSocketAddress operatorServer(String opcode, SharedPreferences prefs) {
		// With no map entry, an outbound host h and an empty port preference give "h:"; split
		// drops the trailing empty part, so the default port is used.
		String server = AppConfig.inviteMap == null ? null : AppConfig.inviteMap.get(opcode);
		if (server == null || server.isEmpty()) {
			String host = prefs.getString(AppConfig.outboundHostPreference, "");
			server = host.isEmpty() ? AppConfig.defaultServerHost
					: host + ":" + prefs.getString(AppConfig.outboundPortPreference, "");
		}
		String[] parts = server.split(":");
		int port = parts.length > 1 && !parts[1].isEmpty() ? Integer.parseInt(parts[1].trim())
				: AppConfig.defaultServerPort;
		return new InetSocketAddress(parts[0].trim(), port);
	}

	/** A request with the headers every request carries. */
	e newRequest(String method, String uri, InetSocketAddress to, String from, String toValue, String callId,
			int cseq) {
		// Every request gets a fresh Via branch, so the server treats retries and in-dialog
		// requests as separate transactions.
		return e.request(method, uri)
				.add("Via", "SIP/2.0/UDP " + localHost(to) + ":" + socket.getLocalPort() + ";branch=z9hG4bK"
						+ newTag() + ";rport")
				.add("Max-Forwards", "70").add("From", from).add("To", toValue).add("Call-ID", callId)
				.add("CSeq", cseq + " " + method).add("User-Agent", getPackageName());
	}

	/** The address of this device toward the given one. */
	String localHost(InetSocketAddress to) {
		// Connecting a UDP socket sends nothing but picks the route, whose local address is then
		// read.
		DatagramSocket probe = null;
		try {
			probe = new DatagramSocket();
			probe.connect(to);
			InetAddress local = probe.getLocalAddress();
			return local.isAnyLocalAddress() ? InetAddress.getLocalHost().getHostAddress() : local.getHostAddress();
		} catch (IOException ex) {
			return "127.0.0.1";
		} finally {
			if (probe != null) {
				probe.close();
			}
		}
	}

	int localPort() {
		return socket.getLocalPort();
	}

	static String newTag() {
		// The tag is the first 10 hex digits of a random double's bit pattern.
		return Long.toHexString(Double.doubleToLongBits(Math.random())).substring(0, 10);
	}

	static String newCallId() {
		return UUID.randomUUID().toString();
	}

	private static String key(e message) {
		// A response repeats its request's Call-ID and CSeq, so it finds the same key; a CANCEL
		// differs from its INVITE by the method part.
		return message.get("Call-ID") + " " + message.get("CSeq");
	}

	/** Sends a request; its handler hears each answer, or onTimeout when none comes in time. */
	void send(e request, InetSocketAddress to, Handler handler) {
		// With no Handler the message is only sent, as sendRaw does.
		if (handler != null) {
			final String key = key(request);
			final Pending entry = new Pending(handler);
			// The entry is stored before sending so that even a very fast answer finds it.
			pending.put(key, entry);
			entry.timeout = timers.schedule(new Runnable() {
				@Override
				public void run() {
					// remove(key, entry) succeeds only if the entry is still there, so a timeout
					// that loses the race to a final answer does nothing.
					if (pending.remove(key, entry)) {
						entry.handler.onTimeout();
					}
				}
			}, timeoutMs, TimeUnit.MILLISECONDS);
		}
		sendRaw(request, to);
	}

	/** Sends a message as it is. A failing network (not a lost answer) is broadcast as 2019. */
	void sendRaw(e message, InetSocketAddress to) {
		try {
			byte[] data = message.bytes();
			socket.send(new DatagramPacket(data, data.length, to));
		} catch (IOException ex) {
			// Send errors after close() are expected and stay silent.
			if (!socket.isClosed()) {
				broadcast(2019);
			}
		} catch (IllegalArgumentException unresolved) {
			// an unknown host: the request goes unanswered and times out
		}
	}

	private void receive() {
		// One buffer is reused; each datagram is parsed and handled before the next receive.
		byte[] buffer = new byte[8192];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (IOException ex) {
				// After close() the receive fails and the loop condition ends the thread.
				continue;
			}
			e message = e.parse(packet.getData(), packet.getLength());
			if (message == null) {
				continue;
			}
			try {
				if (message.isRequest()) {
					callManager.onRequest(message, (InetSocketAddress) packet.getSocketAddress());
				} else {
					onResponse(message);
				}
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}
		}
	}

	private void onResponse(e response) {
		String key = key(response);
		Pending entry = pending.get(key);
		if (entry == null) {
			return;
		}
		// Any answer cancels the timeout, but only a final one (200 or more) removes the entry, so
		// a 180 and the later 200 both reach the Handler.
		entry.timeout.cancel(false);
		if (response.code() >= 200) {
			pending.remove(key);
		}
		entry.handler.onResponse(response);
	}

	/** Tells MainActivity a status code; the broadcast stays inside this app. */
	void broadcast(int status) {
		Intent intent = new Intent(AppConfig.callReceiverAction);
		// Naming the package keeps other apps from receiving the status.
		intent.setPackage(getPackageName());
		intent.putExtra("status", status);
		sendBroadcast(intent);
	}
}

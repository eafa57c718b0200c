/*
 * Stand-in for the operator's server, which can't be had here: a small working replacement that
 * runs on this machine. Over SIP/UDP it answers the app's provisioning request (OPTIONS to the
 * opcode) from its data file, keeps registrations (REGISTER with digest authentication), and is the
 * far end of every call: it answers an INVITE with 180 then 200, echoes the RTP it receives and
 * counts it, logs INFO digits, records each call with its duration, and can call a registered user
 * and hang up on one. Over HTTP it serves the operator API: /transferamount and /cdr.
 *
 * Start: OperatorServer [data file] [host] [sip port] [http port]; then type "call USER NUMBER",
 * "hangup USER" or "quit".
 */
package operator;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.zoolu.b.f.e;

public class OperatorServer {
	static final class Opcode {
		String code, state, footer, header;
	}

	static final class Account {
		String opcode, user, password, state;
		BigDecimal balance;
		int callLimit;
	}

	/** A call through this server; the server is always its far end. */
	final class Call {
		final String id, user, number;
		final boolean fromServer;
		final InetSocketAddress client;
		final DatagramSocket rtp;
		volatile InetSocketAddress media;
		e invite;
		String serverParty, userParty;
		int cseq = 1;
		volatile boolean answered;
		volatile int packets, refusal;
		long start;
		final StringBuilder digits = new StringBuilder();

		Call(String id, String user, String number, boolean fromServer, InetSocketAddress client) throws SocketException {
			this.id = id;
			this.user = user;
			this.number = number;
			this.fromServer = fromServer;
			this.client = client;
			rtp = new DatagramSocket(new InetSocketAddress(host, 0));
			Thread echo = new Thread(this::echo, "rtp-echo");
			echo.setDaemon(true);
			echo.start();
		}

		private void echo() {
			byte[] buffer = new byte[2048];
			while (!rtp.isClosed()) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					rtp.receive(packet);
					packets++;
					if (media != null) {
						rtp.send(new DatagramPacket(buffer, packet.getLength(), media));
					}
				} catch (IOException ex) {
					return;
				}
			}
		}
	}

	private final Map<String, Opcode> opcodes = new LinkedHashMap<String, Opcode>();
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, InetSocketAddress> bindings = new ConcurrentHashMap<String, InetSocketAddress>();
	private final Map<String, Integer> registrations = new ConcurrentHashMap<String, Integer>();
	private final Map<String, Call> calls = new ConcurrentHashMap<String, Call>();
	private final Map<String, Call> lastCalls = new ConcurrentHashMap<String, Call>();
	private final List<String[]> records = new ArrayList<String[]>();
	private final Set<String> nonces = new HashSet<String>();
	private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();
	private final String host;
	private final DatagramSocket sip;
	private final HttpServer http;
	/** The longest registration granted, in seconds. */
	public volatile int maxExpires = 3600;
	/** How long a called number rings before it answers. */
	public volatile int answerDelayMs = 300;

	public OperatorServer(Path data, String host, int sipPort, int httpPort) throws IOException {
		this.host = host;
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			if (f[0].equals("opcode")) {
				Opcode op = new Opcode();
				op.code = f[1];
				op.state = f[2];
				op.footer = f[3];
				op.header = f[4];
				opcodes.put(op.code, op);
			} else if (f[0].equals("account")) {
				Account account = new Account();
				account.opcode = f[1];
				account.user = f[2];
				account.password = f[3];
				account.balance = new BigDecimal(f[4]);
				account.state = f[5];
				account.callLimit = Integer.parseInt(f[6]);
				accounts.put(account.user, account);
			}
		}
		sip = new DatagramSocket(new InetSocketAddress(host, sipPort));
		http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
		http.createContext("/transferamount", this::transfer);
		http.createContext("/cdr", this::callRecords);
	}

	public void start() {
		Thread receiver = new Thread(this::receive, "operator-sip");
		receiver.setDaemon(true);
		receiver.start();
		http.start();
		log("SIP on " + host + ":" + sipPort() + ", API on http://" + host + ":" + httpPort());
	}

	public void stop() {
		sip.close();
		http.stop(0);
		timers.shutdownNow();
		for (Call call : calls.values()) {
			call.rtp.close();
		}
	}

	public int sipPort() {
		return sip.getLocalPort();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public synchronized String balance(String user) {
		return accounts.get(user).balance.toPlainString();
	}

	/** RTP packets received in the user's current or last call. */
	public int rtpPackets(String user) {
		Call call = lastCalls.get(user);
		return call == null ? 0 : call.packets;
	}

	/** The code the user refused the current or last call with; 0 when it was not refused. */
	public int refusal(String user) {
		Call call = lastCalls.get(user);
		return call == null ? 0 : call.refusal;
	}

	/** REGISTER requests of the user that this server granted. */
	public int registrations(String user) {
		Integer count = registrations.get(user);
		return count == null ? 0 : count;
	}

	/** DTMF digits received in the user's current or last call. */
	public String digits(String user) {
		Call call = lastCalls.get(user);
		return call == null ? "" : call.digits.toString();
	}

	private static void log(String text) {
		System.out.println("[operator] " + text);
	}

	private void send(e message, InetSocketAddress to) {
		try {
			byte[] data = message.bytes();
			sip.send(new DatagramPacket(data, data.length, to));
		} catch (IOException ex) {
			log("send failed: " + ex);
		}
	}

	private void receive() {
		byte[] buffer = new byte[8192];
		while (!sip.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				sip.receive(packet);
			} catch (IOException ex) {
				continue;
			}
			e message = e.parse(packet.getData(), packet.getLength());
			if (message == null) {
				continue;
			}
			try {
				InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
				if (message.isRequest()) {
					onRequest(message, from);
				} else {
					onResponse(message, from);
				}
			} catch (RuntimeException | IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	private synchronized void onRequest(e request, InetSocketAddress from) throws IOException {
		String method = request.method();
		Call call = calls.get(request.get("Call-ID"));
		switch (method) {
		case "OPTIONS":
			provision(request, from);
			break;
		case "REGISTER":
			register(request, from);
			break;
		case "INVITE":
			invite(request, from);
			break;
		case "ACK":
			break;
		case "INFO":
			if (call != null) {
				String signal = request.body().replaceAll("(?s).*Signal=(\\S+).*", "$1");
				call.digits.append(signal);
				log(call.user + " sent DTMF " + signal);
			}
			send(e.response(request, call == null ? 481 : 200, call == null ? "Call Does Not Exist" : "OK"), from);
			break;
		case "BYE":
			send(e.response(request, 200, "OK"), from);
			if (call != null) {
				end(call);
			}
			break;
		case "CANCEL":
			send(e.response(request, 200, "OK"), from);
			if (call != null && !call.answered) {
				send(e.response(call.invite, 487, "Request Terminated").set("To", call.serverParty), from);
				end(call);
			}
			break;
		default:
			send(e.response(request, 405, "Method Not Allowed"), from);
		}
	}

	/** The app's provisioning request: the opcode's settings, or 404 for an unknown opcode. */
	private void provision(e request, InetSocketAddress from) {
		Opcode op = opcodes.get(e.user(request.uri()));
		if (op == null) {
			send(e.response(request, 404, "Not Found"), from);
			return;
		}
		Account account = accounts.get(String.valueOf(request.get("X-User")));
		String self = host + ":" + sipPort();
		JsonObject servers = new JsonObject();
		int i = 0;
		for (Opcode each : opcodes.values()) {
			servers.addProperty("INV_" + i++, self + "," + each.code);
		}
		servers.addProperty("count", String.valueOf(i));
		JsonArray invite = new JsonArray();
		invite.add(servers);
		JsonObject ptime = new JsonObject();
		ptime.add("INVITE", invite);
		e reply = e.response(request, 200, "OK").add("out", self).add("si", self)
				.add("bal", account != null && account.opcode.equals(op.code) ? account.balance.toPlainString() : "0.00")
				.add("ft", op.footer).add("hd", op.header).add("ptime", ptime.toString());
		send(reply, from);
	}

	private void register(e request, InetSocketAddress from) {
		String user = e.user(request.get("To"));
		Account account = accounts.get(user);
		String auth = request.get("Authorization");
		if (auth == null || !nonces.contains(e.quoted(auth, "nonce"))) {
			String nonce = UUID.randomUUID().toString().replace("-", "");
			nonces.add(nonce);
			send(e.response(request, 401, "Unauthorized").add("WWW-Authenticate",
					"Digest realm=\"" + host + "\", nonce=\"" + nonce + "\", algorithm=MD5"), from);
			return;
		}
		String expected = account == null ? null
				: md5(md5(user + ":" + e.quoted(auth, "realm") + ":" + account.password) + ":"
						+ e.quoted(auth, "nonce") + ":" + md5("REGISTER:" + e.quoted(auth, "uri")));
		if (expected == null || !expected.equals(e.quoted(auth, "response"))) {
			send(e.response(request, 403, "Forbidden"), from);
		} else if (opcodes.get(account.opcode).state.equals("suspended")) {
			send(e.response(request, 503, "Service Unavailable"), from);
		} else if (account.state.equals("blocked")) {
			send(e.response(request, 603, "Decline"), from);
		} else {
			String asked = request.get("Expires");
			int expires = Math.min(asked == null ? maxExpires : Integer.parseInt(asked.trim()), maxExpires);
			if (expires == 0) {
				bindings.remove(user);
				log(user + " unregistered");
			} else {
				bindings.put(user, from);
				registrations.put(user, registrations(user) + 1);
				log(user + " registered from " + from);
			}
			send(e.response(request, 200, "OK").add("Contact", request.get("Contact")).add("Expires",
					String.valueOf(expires)), from);
		}
	}

	/** A call from a registered user to a number: the server answers it and echoes its audio. */
	private void invite(e request, InetSocketAddress from) throws IOException {
		if (calls.containsKey(request.get("Call-ID"))) {
			return;
		}
		String user = e.user(request.get("From"));
		String number = e.user(request.uri());
		Account account = accounts.get(user);
		if (account == null || !from.equals(bindings.get(user))) {
			send(e.response(request, 480, "Temporarily Unavailable"), from);
			return;
		}
		if (number == null || !number.matches("\\+?[0-9]{3,}")) {
			send(e.response(request, 404, "Not Found"), from);
			return;
		}
		if (account.balance.signum() <= 0) {
			send(e.response(request, 402, "Payment Required"), from);
			return;
		}
		if (activeCalls(user) >= account.callLimit) {
			send(e.response(request, 403, "Call Limit Exceeded"), from);
			return;
		}
		final Call call = new Call(request.get("Call-ID"), user, number, false, from);
		call.invite = request;
		call.media = sdpAddress(request.body());
		call.serverParty = request.get("To") + ";tag=" + UUID.randomUUID().toString().substring(0, 8);
		call.userParty = request.get("From");
		calls.put(call.id, call);
		lastCalls.put(user, call);
		log(user + " calls " + number);
		send(e.response(request, 100, "Trying"), from);
		send(e.response(request, 180, "Ringing").set("To", call.serverParty), from);
		timers.schedule(() -> answer(call), answerDelayMs, TimeUnit.MILLISECONDS);
	}

	private synchronized void answer(Call call) {
		if (calls.get(call.id) != call) {
			return;
		}
		call.answered = true;
		call.start = System.currentTimeMillis();
		send(e.response(call.invite, 200, "OK").set("To", call.serverParty)
				.add("Contact", "<sip:" + call.number + "@" + host + ":" + sipPort() + ">")
				.body("application/sdp", sdp(call)), call.client);
	}

	private int activeCalls(String user) {
		int count = 0;
		for (Call call : calls.values()) {
			if (call.user.equals(user)) {
				count++;
			}
		}
		return count;
	}

	/** Calls a registered user from the number; false when the user is not registered. */
	public synchronized boolean callUser(String user, String number) throws IOException {
		InetSocketAddress client = bindings.get(user);
		if (client == null) {
			return false;
		}
		Call call = new Call(UUID.randomUUID().toString(), user, number, true, client);
		call.serverParty = "<sip:" + number + "@" + host + ">;tag=" + UUID.randomUUID().toString().substring(0, 8);
		call.userParty = "<sip:" + user + "@" + host + ">";
		call.invite = serverRequest(call, "INVITE").add("Contact", "<sip:" + number + "@" + host + ":" + sipPort() + ">")
				.body("application/sdp", sdp(call));
		calls.put(call.id, call);
		lastCalls.put(user, call);
		log("calling " + user + " from " + number);
		send(call.invite, client);
		return true;
	}

	/** Hangs up on the user's call: BYE once answered, CANCEL while it rings. */
	public synchronized boolean hangUp(String user) {
		for (Call call : calls.values()) {
			if (call.user.equals(user)) {
				if (call.answered) {
					call.cseq++;
					send(serverRequest(call, "BYE"), call.client);
				} else if (call.fromServer) {
					send(e.request("CANCEL", call.invite.uri()).add("Via", call.invite.get("Via"))
							.add("From", call.serverParty).add("To", call.userParty).add("Call-ID", call.id)
							.add("CSeq", "1 CANCEL"), call.client);
				} else {
					send(e.response(call.invite, 486, "Busy Here").set("To", call.serverParty), call.client);
				}
				end(call);
				return true;
			}
		}
		return false;
	}

	private e serverRequest(Call call, String method) {
		return e.request(method, "sip:" + call.user + "@" + call.client.getHostString() + ":" + call.client.getPort())
				.add("Via", "SIP/2.0/UDP " + host + ":" + sipPort() + ";branch=z9hG4bK" + UUID.randomUUID())
				.add("Max-Forwards", "70")
				.add("From", call.serverParty)
				.add("To", call.userParty).add("Call-ID", call.id).add("CSeq", call.cseq + " " + method);
	}

	/** Answers to the server's own requests: a called user's 180, 200 or refusal. */
	private synchronized void onResponse(e response, InetSocketAddress from) {
		Call call = calls.get(response.get("Call-ID"));
		if (call == null || !response.method().equals("INVITE") || response.code() < 200) {
			return;
		}
		send(e.request("ACK", call.invite.uri()).add("Via", call.invite.get("Via")).add("From", call.serverParty)
				.add("To", response.get("To")).add("Call-ID", call.id).add("CSeq", "1 ACK"), from);
		if (response.code() < 300) {
			call.userParty = response.get("To");
			call.media = sdpAddress(response.body());
			call.answered = true;
			call.start = System.currentTimeMillis();
			log(call.user + " answered");
		} else {
			log(call.user + " refused the call: " + response.code());
			call.refusal = response.code();
			end(call);
		}
	}

	/** Forgets the call and records it when it was answered. */
	private void end(Call call) {
		calls.remove(call.id);
		call.rtp.close();
		if (call.answered) {
			long seconds = Math.round((System.currentTimeMillis() - call.start) / 1000.0);
			synchronized (records) {
				records.add(new String[] { call.user, call.number,
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(call.start)), String.valueOf(seconds) });
			}
			log("call of " + call.user + " with " + call.number + " ended after " + seconds + " s, "
					+ call.packets + " RTP packets");
		}
	}

	private String sdp(Call call) {
		String address = call.rtp.getLocalAddress().getHostAddress();
		return "v=0\r\no=- 1 1 IN IP4 " + address + "\r\ns=operator\r\nc=IN IP4 " + address + "\r\nt=0 0\r\nm=audio "
				+ call.rtp.getLocalPort() + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
	}

	private static InetSocketAddress sdpAddress(String sdp) {
		String address = sdp.replaceAll("(?s).*c=IN IP4 (\\S+).*", "$1");
		String port = sdp.replaceAll("(?s).*m=audio (\\d+).*", "$1");
		return new InetSocketAddress(address, Integer.parseInt(port));
	}

	/** The subscriber of an API request: the Base64 "key" field, checked against the accounts. */
	private JsonObject subscriber(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv[0].equals("key") && kv.length == 2) {
				String key = new String(Base64.getMimeDecoder().decode(URLDecoder.decode(kv[1], "UTF-8")),
						StandardCharsets.UTF_8);
				return JsonParser.parseString(key).getAsJsonObject();
			}
		}
		return new JsonObject();
	}

	private Account checked(JsonObject request) {
		Account account = request.has("subscriberId") ? accounts.get(request.get("subscriberId").getAsString()) : null;
		return account != null && request.has("subscriberPwd")
				&& account.password.equals(request.get("subscriberPwd").getAsString()) ? account : null;
	}

	private void transfer(HttpExchange exchange) throws IOException {
		JsonObject request = subscriber(exchange);
		JsonObject reply = new JsonObject();
		synchronized (this) {
			Account from = checked(request);
			BigDecimal amount;
			try {
				amount = new BigDecimal(request.get("amount").getAsString().trim());
			} catch (RuntimeException ex) {
				amount = BigDecimal.ZERO;
			}
			Account to = request.has("to") ? accounts.get(request.get("to").getAsString()) : null;
			String failure = from == null ? "INVALID USER"
					: amount.signum() <= 0 ? "Negative / 0 Value is  not allowed"
					: from.user.equals(request.get("to").getAsString()) ? "You are trying to transfer the amount  yourself"
					: to == null ? "Account Doesn't has MasterPin"
					: from.balance.compareTo(amount) < 0 ? "Insufficient Balance In Master Pin" : null;
			if (failure == null) {
				from.balance = from.balance.subtract(amount);
				to.balance = to.balance.add(amount);
				reply.addProperty("code", 200);
				reply.addProperty("message", "Transferred " + amount.toPlainString() + " to " + to.user);
				log(from.user + " transferred " + amount + " to " + to.user);
			} else {
				reply.addProperty("code", 400);
				reply.addProperty("message", failure);
			}
		}
		respond(exchange, reply);
	}

	private void callRecords(HttpExchange exchange) throws IOException {
		Account account = checked(subscriber(exchange));
		JsonObject reply = new JsonObject();
		if (account == null) {
			reply.addProperty("code", 400);
			reply.addProperty("message", "INVALID USER");
		} else {
			JsonArray list = new JsonArray();
			synchronized (records) {
				for (String[] record : records) {
					if (record[0].equals(account.user)) {
						JsonObject item = new JsonObject();
						item.addProperty("number", record[1]);
						item.addProperty("time", record[2]);
						item.addProperty("duration", record[3]);
						list.add(item);
					}
				}
			}
			reply.addProperty("code", 200);
			reply.add("records", list);
		}
		respond(exchange, reply);
	}

	private static void respond(HttpExchange exchange, JsonObject reply) throws IOException {
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static String md5(String text) {
		try {
			return String.format("%032x",
					new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	public static void main(String[] args) throws Exception {
		Path data = Paths.get(args.length > 0 ? args[0] : "stubs/operator/operator-data.txt");
		OperatorServer server = new OperatorServer(data, args.length > 1 ? args[1] : "127.0.0.1",
				args.length > 2 ? Integer.parseInt(args[2]) : 5060, args.length > 3 ? Integer.parseInt(args[3]) : 8080);
		server.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.trim().split("\\s+");
			if (words[0].equals("call") && words.length == 3) {
				log(server.callUser(words[1], words[2]) ? "ringing " + words[1] : words[1] + " is not registered");
			} else if (words[0].equals("hangup") && words.length == 2) {
				log(server.hangUp(words[1]) ? "hung up on " + words[1] : words[1] + " has no call");
			} else if (words[0].equals("quit")) {
				server.stop();
				return;
			} else if (!words[0].isEmpty()) {
				log("commands: call USER NUMBER | hangup USER | quit");
			}
		}
		Thread.currentThread().join(); // no console: serve until stopped
	}
}

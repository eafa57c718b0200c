/*
 * Stand-in for MjSIP's SIP message class, which is not served by any registry here. It parses and
 * builds SIP text (RFC 3261 framing: a start line, headers, a blank line and a body). e(name) gives
 * the first header of that name, and the header's e() gives its value. SipEngine and the operator
 * server replacement in stubs/operator both use it.
 */
package org.zoolu.b.f;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class e {

	/** One header line. */
	public static final class Header {
		final String name;
		final String value;

		Header(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String e() {
			return value;
		}
	}

	private String startLine;
	private final List<Header> headers = new ArrayList<Header>();
	private String body = "";

	public static e request(String method, String uri) {
		e message = new e();
		message.startLine = method + " " + uri + " SIP/2.0";
		return message;
	}

	/** A response to the request, with its Via, From, To, Call-ID and CSeq. */
	public static e response(e request, int code, String reason) {
		e message = new e();
		message.startLine = "SIP/2.0 " + code + " " + reason;
		for (Header header : request.headers) {
			String name = header.name.toLowerCase();
			if (name.equals("via") || name.equals("from") || name.equals("to") || name.equals("call-id")
					|| name.equals("cseq")) {
				message.headers.add(header);
			}
		}
		return message;
	}

	/** Parses a datagram; null when it is not a SIP message. */
	public static e parse(byte[] data, int length) {
		String text = new String(data, 0, length, StandardCharsets.UTF_8);
		int split = text.indexOf("\r\n\r\n");
		String head = split < 0 ? text : text.substring(0, split);
		String[] lines = head.split("\r\n");
		if (lines.length == 0 || !lines[0].contains("SIP/2.0")) {
			return null;
		}
		e message = new e();
		message.startLine = lines[0];
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0) {
				message.add(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
			}
		}
		message.body = split < 0 ? "" : text.substring(split + 4);
		return message;
	}

	public e add(String name, String value) {
		headers.add(new Header(name, value));
		return this;
	}

	/** Replaces every header of that name with one of the given value. */
	public e set(String name, String value) {
		for (Iterator<Header> each = headers.iterator(); each.hasNext();) {
			if (each.next().name.equalsIgnoreCase(name)) {
				each.remove();
			}
		}
		return add(name, value);
	}

	public Header e(String name) {
		for (Header header : headers) {
			if (header.name.equalsIgnoreCase(name)) {
				return header;
			}
		}
		return null;
	}

	/** The header's value, or null when the message has none. */
	public String get(String name) {
		Header header = e(name);
		return header == null ? null : header.value;
	}

	public boolean isRequest() {
		return !startLine.startsWith("SIP/2.0");
	}

	/** The request's method, or for a response the method its CSeq names. */
	public String method() {
		if (isRequest()) {
			return startLine.split(" ")[0];
		}
		String cseq = get("CSeq");
		return cseq == null ? "" : cseq.substring(cseq.indexOf(' ') + 1).trim();
	}

	public String uri() {
		return startLine.split(" ")[1];
	}

	public int code() {
		return isRequest() ? 0 : Integer.parseInt(startLine.split(" ")[1]);
	}

	public String body() {
		return body;
	}

	public e body(String contentType, String content) {
		set("Content-Type", contentType);
		body = content;
		return this;
	}

	/** The user part of a SIP URI or of a From / To value: "<sip:alice@host>;tag=1" gives "alice". */
	public static String user(String address) {
		int start = address.indexOf("sip:");
		String rest = start < 0 ? address : address.substring(start + 4);
		int at = rest.indexOf('@');
		return at < 0 ? null : rest.substring(0, at);
	}

	/** A quoted parameter of a digest header: quoted("Digest realm=\"r\"", "realm") gives "r". */
	public static String quoted(String value, String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(value);
		return m.find() ? m.group(1) : null;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(startLine).append("\r\n");
		for (Header header : headers) {
			if (!header.name.equalsIgnoreCase("Content-Length")) {
				text.append(header.name).append(": ").append(header.value).append("\r\n");
			}
		}
		text.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n");
		return text.append(body).toString();
	}

	public byte[] bytes() {
		return toString().getBytes(StandardCharsets.UTF_8);
	}
}

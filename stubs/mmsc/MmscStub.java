/*
 * Stand-in for a carrier's MMS centre (MMSC) reached through the carrier's WAP proxy: one small
 * HTTP server on loopback that takes the proxy's part (the request line carries the MMSC's absolute
 * URL) and the MMSC's part (it reads the posted M-Send.req PDU, WAP-209 / WSP encoding, and keeps
 * what it found). It answers HTTP 200 with an M-Send.conf PDU (X-Mms-Response-Status Ok and a new
 * Message-ID), or HTTP 400 when the body is not an M-Send.req.
 *
 * The code under test is pointed at it with the settings mms.proxy (host) and mms.proxy.port.
 */
package mmsc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class MmscStub {

	/** One attachment of a received message. */
	public static final class Part {
		public String contentType;
		public String name;
		public byte[] data;
	}

	/** One received M-Send.req. */
	public static final class Message {
		public String url;
		public String transactionId;
		public final List<String> to = new ArrayList<String>();
		public String subject;
		public String contentType;
		public final List<Part> parts = new ArrayList<Part>();
		public String messageId;
	}

	private final ServerSocket server;
	private final List<Message> received = Collections.synchronizedList(new ArrayList<Message>());
	private int nextMessageId = 1;

	private MmscStub(ServerSocket server) {
		this.server = server;
	}

	/** Starts on an ephemeral loopback port. */
	public static MmscStub start() throws IOException {
		final MmscStub stub = new MmscStub(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
		Thread t = new Thread("mmsc-stub") {
			@Override
			public void run() {
				stub.serve();
			}
		};
		t.setDaemon(true);
		t.start();
		return stub;
	}

	public int port() {
		return server.getLocalPort();
	}

	public List<Message> received() {
		synchronized (received) {
			return new ArrayList<Message>(received);
		}
	}

	public void stop() throws IOException {
		server.close();
	}

	private void serve() {
		while (!server.isClosed()) {
			// Connections are taken one at a time on this one thread, and each is closed after a
			// single reply, whereas a real proxy serves many at once and can keep a connection
			// open for further requests.
			try (Socket s = server.accept()) {
				handle(s.getInputStream(), s.getOutputStream());
			} catch (IOException e) {
				if (!server.isClosed()) {
					System.out.println("[mmsc] " + e);
				}
			}
		}
	}

	private void handle(InputStream in, OutputStream out) throws IOException {
		String requestLine = readLine(in);
		String[] rl = requestLine.split(" ");
		int length = -1;
		boolean chunked = false;
		String line;
		while (!(line = readLine(in)).isEmpty()) {
			String lower = line.toLowerCase(Locale.ROOT);
			if (lower.startsWith("content-length:")) {
				length = Integer.parseInt(line.substring(15).trim());
			} else if (lower.startsWith("transfer-encoding:") && lower.contains("chunked")) {
				chunked = true;
			} else if (lower.startsWith("expect:") && lower.contains("100-continue")) {
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		}
		byte[] body = chunked ? readChunked(in) : readN(in, Math.max(length, 0));
		if (rl.length < 2 || !"POST".equals(rl[0])) {
			reply(out, 405, "Method Not Allowed", new byte[0]);
			return;
		}
		Message m;
		try {
			m = parseSendReq(body);
		} catch (RuntimeException e) {
			System.out.println("[mmsc] refused: " + e.getMessage());
			reply(out, 400, "Bad Request", new byte[0]);
			return;
		}
		m.url = rl[1];
		synchronized (this) {
			m.messageId = "MSG" + (nextMessageId++);
		}
		received.add(m);
		System.out.println("[mmsc] M-Send.req to " + m.to + " subject " + m.subject + ", " + m.parts.size() + " part(s)");
		// Any well-formed M-Send.req gets status Ok here: recipients, size and content are never
		// checked, though a real MMSC can refuse a message with an error status in its
		// M-Send.conf.
		reply(out, 200, "OK", sendConf(m));
	}

	private static void reply(OutputStream out, int code, String reason, byte[] body) throws IOException {
		String head = "HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: application/vnd.wap.mms-message\r\n"
				+ "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}

	/** M-Send.conf: message type, transaction id, version, response status Ok, message id. */
	static byte[] sendConf(Message m) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0x8C); b.write(0x81);
		b.write(0x98); writeText(b, m.transactionId == null ? "" : m.transactionId);
		b.write(0x8D); b.write(0x92);
		b.write(0x92); b.write(0x80);
		b.write(0x8B); writeText(b, m.messageId);
		return b.toByteArray();
	}

	private static void writeText(ByteArrayOutputStream b, String s) {
		byte[] t = s.getBytes(StandardCharsets.UTF_8);
		b.write(t, 0, t.length);
		b.write(0);
	}

	// ---- PDU reading (WSP / MMS encapsulation) ----

	private static final class Reader {
		final byte[] d;
		int p;

		Reader(byte[] d) {
			this.d = d;
		}

		int u8() {
			if (p >= d.length) {
				throw new IllegalArgumentException("PDU ends early");
			}
			return d[p++] & 0xff;
		}

		int peek() {
			if (p >= d.length) {
				throw new IllegalArgumentException("PDU ends early");
			}
			return d[p] & 0xff;
		}

		long uintvar() {
			long v = 0;
			int c;
			do {
				c = u8();
				v = (v << 7) | (c & 0x7f);
			} while ((c & 0x80) != 0);
			return v;
		}

		/** Value-length (short length or length-quote + uintvar). */
		int valueLength() {
			int c = u8();
			if (c < 31) {
				return c;
			}
			if (c == 31) {
				return (int) uintvar();
			}
			throw new IllegalArgumentException("not a value-length at " + (p - 1));
		}

		String text() {
			if (peek() == 0x7F || peek() == '"') {
				p++;
			}
			int start = p;
			while (u8() != 0) {
				// to the terminating NUL
			}
			return new String(d, start, p - start - 1, StandardCharsets.UTF_8);
		}

		/** Encoded-string-value: text, or value-length + charset + text. */
		String encodedString() {
			int c = peek();
			if (c <= 31) {
				int len = valueLength();
				int end = p + len;
				int cs = u8();
				if (cs < 31) {
					p += cs; // long-integer charset
				}
				// The text is decoded as UTF-8 whatever charset the value names, where a real MMSC
				// decodes it in that charset.
				String s = text();
				p = end;
				return s;
			}
			return text();
		}

		/** Skips one header value by the generic WSP rules. */
		void skipValue() {
			int c = peek();
			if (c <= 31) {
				int len = valueLength();
				p += len;
			} else if (c < 128) {
				text();
			} else {
				p++;
			}
		}

		/** Content-type-value: the media type; name parameter (0x85 / 0x97) into out[1]. */
		String contentType(String[] out) {
			int c = peek();
			if (c >= 128) {
				return media(u8() & 0x7f);
			}
			if (c > 31) {
				return text();
			}
			int len = valueLength();
			int end = p + len;
			String media = peek() >= 128 ? media(u8() & 0x7f) : peek() <= 31 ? skipLong() : text();
			while (p < end) {
				int param = u8();
				if ((param == 0x85 || param == 0x97) && out != null) {
					out[1] = text();
				} else if (param == 0x81) {
					int v = peek();
					if (v >= 128) {
						p++;
					} else {
						p += u8();
					}
				} else {
					skipValue();
				}
			}
			p = end;
			return media;
		}

		private String skipLong() {
			int n = u8();
			p += n;
			return "application/octet-stream";
		}
	}

	private static final String[] MEDIA = {
			"*/*", "text/*", "text/html", "text/plain", "text/x-hdml", "text/x-ttml", "text/x-vCalendar",
			"text/x-vCard", "text/vnd.wap.wml", "text/vnd.wap.wmlscript", "text/vnd.wap.wta-event",
			"multipart/*", "multipart/mixed", "multipart/form-data", "multipart/byterantes",
			"multipart/alternative", "application/*", "application/java-vm",
			"application/x-www-form-urlencoded", "application/x-hdmlc", "application/vnd.wap.wmlc",
			"application/vnd.wap.wmlscriptc", "application/vnd.wap.wta-eventc", "application/vnd.wap.uaprof",
			"application/vnd.wap.wtls-ca-certificate", "application/vnd.wap.wtls-user-certificate",
			"application/x-x509-ca-cert", "application/x-x509-user-cert", "image/*", "image/gif", "image/jpeg",
			"image/tiff", "image/png", "image/vnd.wap.wbmp", "application/vnd.wap.multipart.*",
			"application/vnd.wap.multipart.mixed", "application/vnd.wap.multipart.form-data",
			"application/vnd.wap.multipart.byteranges", "application/vnd.wap.multipart.alternative",
			"application/xml", "text/xml", "application/vnd.wap.wbxml", "application/x-x968-cross-cert",
			"application/x-x968-ca-cert", "application/x-x968-user-cert", "text/vnd.wap.si",
			"application/vnd.wap.sic", "text/vnd.wap.sl", "application/vnd.wap.slc", "text/vnd.wap.co",
			"application/vnd.wap.coc", "application/vnd.wap.multipart.related" };

	private static String media(int code) {
		return code < MEDIA.length ? MEDIA[code] : String.format("0x%02X", code);
	}

	/** Reads an M-Send.req; throws IllegalArgumentException for anything else. */
	static Message parseSendReq(byte[] pdu) {
		Reader r = new Reader(pdu);
		if (pdu.length < 2 || r.u8() != 0x8C || r.u8() != 0x80) {
			throw new IllegalArgumentException("not an M-Send.req");
		}
		Message m = new Message();
		while (true) {
			int field = r.u8();
			if (field == 0x98) {
				m.transactionId = r.text();
			} else if (field == 0x97) {
				String to = r.encodedString();
				int slash = to.indexOf("/TYPE=");
				m.to.add(slash >= 0 ? to.substring(0, slash) : to);
			} else if (field == 0x96) {
				m.subject = r.encodedString();
			} else if (field == 0x84) {
				m.contentType = r.contentType(null);
				break; // Content-Type is the last header; the body follows
			} else if (field >= 0x80) {
				r.skipValue();
			} else {
				throw new IllegalArgumentException("bad header field 0x" + Integer.toHexString(field));
			}
		}
		// A message that is not multipart keeps no body here: parts stays empty, while a real MMSC
		// would deliver that single body.
		if (m.contentType.startsWith("application/vnd.wap.multipart")) {
			long n = r.uintvar();
			for (long i = 0; i < n; i++) {
				int headersLen = (int) r.uintvar();
				int dataLen = (int) r.uintvar();
				int headersEnd = r.p + headersLen;
				Part part = new Part();
				String[] out = new String[2];
				part.contentType = r.contentType(out);
				part.name = out[1];
				// Part headers other than the content type, such as Content-Location or
				// Content-ID, are passed over here, so name holds only the content type's name
				// parameter, whereas a real MMSC keeps those headers with the part.
				r.p = headersEnd;
				if (headersEnd + dataLen > pdu.length) {
					throw new IllegalArgumentException("part data runs past the PDU");
				}
				part.data = new byte[dataLen];
				System.arraycopy(pdu, headersEnd, part.data, 0, dataLen);
				r.p = headersEnd + dataLen;
				m.parts.add(part);
			}
		}
		return m;
	}

	// ---- HTTP reading ----

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				b.write(c);
			}
		}
		return b.toString("ISO-8859-1");
	}

	private static byte[] readN(InputStream in, int n) throws IOException {
		byte[] buf = new byte[n];
		int off = 0;
		while (off < n) {
			int r = in.read(buf, off, n - off);
			if (r < 0) {
				break;
			}
			off += r;
		}
		return buf;
	}

	private static byte[] readChunked(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		while (true) {
			String size = readLine(in).trim();
			int semi = size.indexOf(';');
			int n = Integer.parseInt(semi >= 0 ? size.substring(0, semi) : size, 16);
			if (n == 0) {
				while (!readLine(in).isEmpty()) {
					// trailers
				}
				return b.toByteArray();
			}
			b.write(readN(in, n));
			readLine(in);
		}
	}
}

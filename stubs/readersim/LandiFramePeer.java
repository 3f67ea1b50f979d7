// Stand-in for the Landi POS at the far end of the download / Bluetooth link: reads the link
// frames (STX, type, 16-bit number, 16-bit length, data, ETX, LRC of type..ETX), ACKs each data
// frame N with ACK N+1 and answers it with a data frame of its own (status 0x00 + the request
// data). Faults can be set for the next data frames: NAK, wrong ACK, no ACK, no answer, or an
// answer with a bad LRC (sent again, correct, when the host NAKs it).
package readersim;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LandiFramePeer {
	public static final byte ACK = 'A', NAK = 'N', DATA = 'D', MESSAGE = 'M';

	/** A frame as seen on the link. */
	public static class Frame {
		public final byte type;
		public final int number;
		public final byte[] data;

		Frame(byte type, int number, byte[] data) {
			this.type = type;
			this.number = number;
			this.data = data;
		}

		@Override
		public String toString() {
			return (char) type + "" + number;
		}
	}

	private final PipedInputStream hostIn = new PipedInputStream(65536);
	private final PipedOutputStream toHost;
	private final PipedInputStream peerIn = new PipedInputStream(65536);
	private final PipedOutputStream hostOut;
	private final List<Frame> fromHost = Collections.synchronizedList(new ArrayList<Frame>());
	private int ownNumber = 0x100;
	private byte[] lastAnswer;

	public volatile int nakNext;
	public volatile int wrongAckNext;
	public volatile boolean noAck;
	public volatile boolean noAnswer;
	public volatile int badLrcAnswers;
	/** When set, the answer is a message frame (the device refusing the block). */
	public volatile boolean answerWithMessage;

	public LandiFramePeer() throws IOException {
		toHost = new PipedOutputStream(hostIn);
		hostOut = new PipedOutputStream(peerIn);
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					serve();
				} catch (IOException e) {
					// link closed
				}
			}
		}, "LandiFramePeer");
		t.setDaemon(true);
		t.start();
	}

	/** The host's ends of the link. */
	public InputStream hostInput() {
		return hostIn;
	}

	public OutputStream hostOutput() {
		return hostOut;
	}

	public List<Frame> framesFromHost() {
		synchronized (fromHost) {
			return new ArrayList<Frame>(fromHost);
		}
	}

	/** Drops the link, as a device switched off. */
	public void hangUp() throws IOException {
		toHost.close();
		peerIn.close();
	}

	private int read() throws IOException {
		int b = peerIn.read();
		if (b < 0) throw new IOException("closed");
		return b;
	}

	private void serve() throws IOException {
		while (true) {
			if (read() != 0x02) continue;
			int type = read();
			int num = (read() << 8) | read();
			int len = (read() << 8) | read();
			byte[] data = new byte[len];
			for (int i = 0; i < len; i++) data[i] = (byte) read();
			int etx = read();
			int lrc = read();
			byte[] enc = encode((byte) type, num, data, false);
			if (etx != 0x03 || (byte) lrc != enc[enc.length - 1]) continue;
			Frame f = new Frame((byte) type, num, data);
			fromHost.add(f);
			if (type == NAK && lastAnswer != null) {
				send(lastAnswer);
			} else if (type == DATA) {
				onData(f);
			}
		}
	}

	private void onData(Frame f) throws IOException {
		if (noAck) return;
		if (nakNext > 0) {
			nakNext--;
			send(encode(NAK, (f.number + 1) & 0xFFFF, new byte[0], false));
			return;
		}
		if (wrongAckNext > 0) {
			wrongAckNext--;
			send(encode(ACK, (f.number + 5) & 0xFFFF, new byte[0], false));
			return;
		}
		send(encode(ACK, (f.number + 1) & 0xFFFF, new byte[0], false));
		if (noAnswer) return;
		byte[] body = new byte[f.data.length + 1];
		body[0] = 0x00;
		System.arraycopy(f.data, 0, body, 1, f.data.length);
		int n = ownNumber;
		ownNumber = (ownNumber + 1) & 0xFFFF;
		byte type = answerWithMessage ? MESSAGE : DATA;
		lastAnswer = encode(type, n, body, false);
		if (badLrcAnswers > 0) {
			badLrcAnswers--;
			send(encode(type, n, body, true));
		} else {
			send(lastAnswer);
		}
	}

	private synchronized void send(byte[] b) throws IOException {
		toHost.write(b);
		toHost.flush();
	}

	public static byte[] encode(byte type, int number, byte[] data, boolean badLrc) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x02);
		out.write(type);
		out.write(number >> 8);
		out.write(number);
		out.write(data.length >> 8);
		out.write(data.length);
		out.write(data, 0, data.length);
		out.write(0x03);
		byte[] b = out.toByteArray();
		byte lrc = 0;
		for (int i = 1; i < b.length; i++) lrc ^= b[i];
		out.write(badLrc ? lrc ^ 0x55 : lrc);
		return out.toByteArray();
	}
}

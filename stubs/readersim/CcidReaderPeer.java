// Stand-in for the Cylalix (TY) reader at the far end of the RFCOMM link: reads the CCID frames
// the SDK sends (10-byte header: type, 4-byte LE length, slot, sequence, status, 2 more; then
// the data) and answers each command with a data block (type 0x80, same sequence). Commands:
// 0x01 serial number, 0x02 read card (tag 5A PAN, 57 track 2, 5F24 expiry), anything else 6D00.
// It can first send wait frames, stay silent, or send a request of its own to the SDK.
package readersim;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CcidReaderPeer {
	private final InputStream in;
	private final OutputStream out;
	private final List<byte[]> fromSdk = Collections.synchronizedList(new ArrayList<byte[]>());

	public volatile int waitFrames;
	public volatile boolean silent;

	public CcidReaderPeer(InputStream fromSdk, OutputStream toSdk) {
		this.in = fromSdk;
		this.out = toSdk;
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					serve();
				} catch (IOException e) {
					// link closed
				}
			}
		}, "CcidReaderPeer");
		t.setDaemon(true);
		t.start();
	}

	/** Switches the device off: its end of the link closes. */
	public void close() throws IOException {
		out.close();
	}

	/** Frames received from the SDK (header included). */
	public List<byte[]> framesFromSdk() {
		synchronized (fromSdk) {
			return new ArrayList<byte[]>(fromSdk);
		}
	}

	public static byte[] frame(int type, byte[] data, int seq, int status) {
		byte[] f = new byte[10 + data.length];
		f[0] = (byte) type;
		f[1] = (byte) data.length;
		f[2] = (byte) (data.length >> 8);
		f[6] = (byte) seq;
		f[7] = (byte) status;
		System.arraycopy(data, 0, f, 10, data.length);
		return f;
	}

	/** The device asks the SDK something (a command frame of its own). */
	public void request(byte[] data, int seq) throws IOException {
		send(frame(0x6F, data, seq, 0));
	}

	private synchronized void send(byte[] b) throws IOException {
		out.write(b);
		out.flush();
	}

	private void readFully(byte[] b) throws IOException {
		int n = 0;
		while (n < b.length) {
			int r = in.read(b, n, b.length - n);
			if (r < 0) throw new IOException("closed");
			n += r;
		}
	}

	private void serve() throws IOException {
		while (true) {
			byte[] h = new byte[10];
			readFully(h);
			int len = (h[1] & 0xFF) | (h[2] & 0xFF) << 8;
			byte[] data = new byte[len];
			readFully(data);
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			all.write(h, 0, 10);
			all.write(data, 0, len);
			fromSdk.add(all.toByteArray());
			if (h[0] != 0x6F || silent) continue;
			for (int i = 0; i < waitFrames; i++) {
				send(frame(0x80, new byte[0], h[6], 0x80));
			}
			send(frame(0x80, answer(data), h[6], 0));
		}
	}

	private byte[] answer(byte[] cmd) {
		SimulatedReader r = SimulatedReader.get();
		if (cmd.length > 0 && cmd[0] == 0x01) {
			return r.serialNumber().getBytes();
		}
		if (cmd.length > 0 && cmd[0] == 0x02) {
			SimulatedReader.Card c = r.card();
			String pan = c.pan.length() % 2 == 0 ? c.pan : c.pan + "F";
			String t2 = c.track2.replace('=', 'D');
			if (t2.length() % 2 != 0) t2 += "F";
			String hex = "5A" + String.format("%02X", pan.length() / 2) + pan + "57" + String.format("%02X", t2.length() / 2)
					+ t2 + "5F2403" + c.expiry + "31";
			return SimulatedReader.hex(hex);
		}
		return new byte[] { 0x6D, 0x00 };
	}
}

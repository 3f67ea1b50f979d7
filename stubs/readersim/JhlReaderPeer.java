// Stand-in for the JHL Bluetooth card reader at the far end of the iBridge link: reads the frames
// JHLSwiperController writes (2-byte length of payload + LRC, payload, LRC = XOR of all bytes
// before it) and answers with a 2-byte length and the answer (command, status, data).
// 0x34 loads the main key (clear), 0x38 the PIN key (under the main key, optional 4-byte check
// value), 0x40 reports the device information; other commands get no answer.
package readersim;

import com.renritec.bluetooth.ibridge.BluetoothIBridgeAdapter;

import java.util.Arrays;

public class JhlReaderPeer implements BluetoothIBridgeAdapter.Peer {

	public byte[] answer(byte[] frame) {
		if (frame.length < 4) return null;
		int len = ((frame[0] & 0xFF) << 8) | (frame[1] & 0xFF);
		if (frame.length != len + 2) return null;
		byte lrc = 0;
		for (int i = 0; i < frame.length - 1; i++) lrc ^= frame[i];
		if (lrc != frame[frame.length - 1]) return reply((byte) 0x22, new byte[] { 0x00 });
		byte[] p = Arrays.copyOfRange(frame, 2, frame.length - 1);
		SimulatedReader r = SimulatedReader.get();
		switch (p[0]) {
		case 0x34: {
			int keyLen = p[2] & 0xFF;
			try {
				r.loadMasterKey(Arrays.copyOfRange(p, 3, 3 + keyLen));
				return reply(p[0], new byte[] { 0x00 });
			} catch (RuntimeException e) {
				return reply(p[0], new byte[] { 0x01 });
			}
		}
		case 0x38: {
			byte[] key = Arrays.copyOfRange(p, 1, p.length - 2);
			int k = key.length >= 16 ? 16 : 8;
			byte[] kcv = key.length > k ? Arrays.copyOfRange(key, k, key.length) : null;
			boolean ok = r.loadPinKey(Arrays.copyOf(key, k), kcv);
			return reply(p[0], new byte[] { (byte) (ok ? 0x00 : 0x01) });
		}
		case 0x40: {
			byte[] name = r.name().getBytes();
			byte[] sn = r.serialNumber().getBytes();
			byte[] ver = "1.0".getBytes();
			byte[] d = new byte[1 + 1 + name.length + 1 + ver.length + 1 + ver.length + 1 + name.length + 1 + sn.length];
			int i = 0;
			d[i++] = 0x00;
			i = put(d, i, name);
			i = put(d, i, ver);
			i = put(d, i, ver);
			i = put(d, i, name);
			put(d, i, sn);
			return reply(p[0], d);
		}
		default:
			return null;
		}
	}

	private static int put(byte[] d, int i, byte[] v) {
		d[i++] = (byte) v.length;
		System.arraycopy(v, 0, d, i, v.length);
		return i + v.length;
	}

	private static byte[] reply(byte cmd, byte[] data) {
		byte[] b = new byte[data.length + 3];
		int len = data.length + 1;
		b[0] = (byte) (len >> 8);
		b[1] = (byte) len;
		b[2] = cmd;
		System.arraycopy(data, 0, b, 3, data.length);
		return b;
	}
}

// Stand-in for the card reader device itself (the hardware behind every reader SDK stand-in):
// found by a search, reports a serial number, keeps the keys loaded into it, and on a card read
// hands out the test card that the settings reader.card.* name.
package readersim;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SimulatedReader {

	/** The test card the settings name. */
	public static class Card {
		public final String pan;
		public final String track2;
		public final String expiry;
		/** "MAG" (magnetic stripe) or "IC" (chip). */
		public final String type;
		public final String track3;

		Card(String pan, String track2, String expiry, String type, String track3) {
			this.pan = pan;
			this.track2 = track2;
			this.expiry = expiry;
			this.type = type;
			this.track3 = track3;
		}

		public boolean isIc() {
			return "IC".equalsIgnoreCase(type);
		}

		/** Service code: the three digits after the expiry in track 2 ("" when absent). */
		public String serviceCode() {
			int sep = track2.indexOf('=');
			if (sep < 0) sep = track2.indexOf('D');
			if (sep < 0 || track2.length() < sep + 8) return "";
			return track2.substring(sep + 5, sep + 8);
		}

		public String cardSequence() {
			return System.getProperty("reader.card.seq", "001");
		}
	}

	private static SimulatedReader instance = new SimulatedReader();

	public static synchronized SimulatedReader get() {
		return instance;
	}

	/** A fresh device (no keys, not connected): for a new run. */
	public static synchronized SimulatedReader reset() {
		instance = new SimulatedReader();
		return instance;
	}

	private byte[] masterKey;
	private byte[] pinKey;
	private byte[] macKey;
	private byte[] trackKey;
	private boolean connected;

	public String name() {
		return System.getProperty("reader.name", "SIM-READER");
	}

	public String address() {
		return System.getProperty("reader.address", "00:11:22:33:44:55");
	}

	public String serialNumber() {
		return System.getProperty("reader.sn", "SIM0000000001");
	}

	/** The PIN the card holder types on the reader's own keypad. */
	public String typedPin() {
		return System.getProperty("reader.pin", "123456");
	}

	/** The search finds this device when it matches the name or address searched for (or any). */
	public boolean matches(String nameOrAddress) {
		return nameOrAddress == null || nameOrAddress.length() == 0
				|| nameOrAddress.equalsIgnoreCase(name()) || nameOrAddress.equalsIgnoreCase(address());
	}

	public synchronized boolean connect(String nameOrAddress) {
		if (!matches(nameOrAddress)) return false;
		connected = true;
		return true;
	}

	public synchronized void disconnect() {
		connected = false;
	}

	public synchronized boolean isConnected() {
		return connected;
	}

	public Card card() {
		String pan = System.getProperty("reader.card.pan", "6222020200012345678");
		String track2 = System.getProperty("reader.card.track2", pan + "=30122010000000000000");
		String expiry = System.getProperty("reader.card.expiry", "3012");
		String type = System.getProperty("reader.card.type", "MAG");
		String track3 = System.getProperty("reader.card.track3", "");
		return new Card(pan, track2, expiry, type, track3);
	}

	/** Loads the master key (given in the clear, as a KEK-wrapped key would be after unwrapping). */
	public synchronized void loadMasterKey(byte[] key) {
		masterKey = check(key);
	}

	public synchronized byte[] masterKey() {
		return masterKey;
	}

	/**
	 * Loads a working key given encrypted under the master key; when checkValue is given, its
	 * first 4 bytes (the check value; what follows is not read) must equal the first bytes of the
	 * key's encryption of eight zero bytes. Returns false on a
	 * mismatch or when no master key is loaded.
	 */
	public synchronized boolean loadPinKey(byte[] cipher, byte[] checkValue) {
		byte[] k = unwrap(cipher, checkValue);
		if (k == null) return false;
		pinKey = k;
		return true;
	}

	public synchronized boolean loadMacKey(byte[] cipher, byte[] checkValue) {
		byte[] k = unwrap(cipher, checkValue);
		if (k == null) return false;
		macKey = k;
		return true;
	}

	public synchronized boolean loadTrackKey(byte[] cipher, byte[] checkValue) {
		byte[] k = unwrap(cipher, checkValue);
		if (k == null) return false;
		trackKey = k;
		return true;
	}

	public synchronized byte[] pinKey() {
		return pinKey;
	}

	public synchronized byte[] macKey() {
		return macKey;
	}

	public synchronized byte[] trackKey() {
		return trackKey;
	}

	private byte[] unwrap(byte[] cipher, byte[] checkValue) {
		if (masterKey == null || cipher == null) return null;
		byte[] k = des(masterKey, check(cipher), false);
		if (checkValue != null && checkValue.length > 0) {
			byte[] kcv = des(k, new byte[8], true);
			for (int i = 0; i < Math.min(checkValue.length, 4); i++) {
				if (kcv[i] != checkValue[i]) return null;
			}
		}
		return k;
	}

	private static byte[] check(byte[] key) {
		if (key == null || (key.length != 8 && key.length != 16 && key.length != 24)) {
			throw new IllegalArgumentException("key length " + (key == null ? 0 : key.length));
		}
		return key.clone();
	}

	/**
	 * ISO 9564 format 0 PIN block of the typed PIN and the card number, encrypted under the
	 * loaded PIN key; null when no PIN key is loaded.
	 */
	public synchronized byte[] pinBlock(String pin, String pan) {
		if (pinKey == null) return null;
		return des(pinKey, clearPinBlock(pin, pan), true);
	}

	public static byte[] clearPinBlock(String pin, String pan) {
		StringBuilder p = new StringBuilder();
		p.append(String.format("%02d", pin.length())).append(pin);
		while (p.length() < 16) p.append('F');
		String digits = pan.length() >= 13 ? pan.substring(pan.length() - 13, pan.length() - 1) : pan;
		while (digits.length() < 12) digits = "0" + digits;
		byte[] a = hex(p.toString());
		byte[] b = hex("0000" + digits);
		byte[] r = new byte[8];
		for (int i = 0; i < 8; i++) r[i] = (byte) (a[i] ^ b[i]);
		return r;
	}

	/** MAC: XOR of the 8-byte blocks (zero padded), encrypted under the MAC key; null without one. */
	public synchronized byte[] mac(byte[] data) {
		if (macKey == null) return null;
		byte[] x = new byte[8];
		for (int i = 0; i < data.length; i++) x[i % 8] ^= data[i];
		return des(macKey, x, true);
	}

	/** DES / 3DES (2- or 3-key) ECB without padding. */
	public static byte[] des(byte[] key, byte[] data, boolean encrypt) {
		try {
			byte[] k = key;
			String alg = "DESede";
			if (key.length == 8) {
				alg = "DES";
			} else if (key.length == 16) {
				k = new byte[24];
				System.arraycopy(key, 0, k, 0, 16);
				System.arraycopy(key, 0, k, 16, 8);
			}
			Cipher c = Cipher.getInstance(alg + "/ECB/NoPadding");
			c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, alg));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] hex(String s) {
		s = s.replace(" ", "");
		byte[] r = new byte[s.length() / 2];
		for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return r;
	}

	public static String hex(byte[] b) {
		if (b == null) return null;
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format(Locale.US, "%02X", x & 0xff));
		return sb.toString();
	}
}

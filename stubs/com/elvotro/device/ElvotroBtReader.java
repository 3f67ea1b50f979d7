// Stand-in for the elvotro Bluetooth card reader (AC / I21) at the far end of the SPP socket: it answers the frames CardReaderController builds.
package com.elvotro.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A simulated reader. It checks the MAC and random the phone appends to each command (session key
 * = the random block FF 00 r r r r AA 55 encrypted under the MAC key), keeps the master and PIN
 * keys it is given (each 16 bytes plus a 4-byte check value; the PIN key arrives under the master
 * key), reports its serial number, and on a card read returns the test card named by the system
 * properties reader.card.pan, reader.card.track2 and reader.card.expiry, as a chip card tapped
 * (contactless, online). reader.card.type is not read: the SDK's replies for a swiped or an
 * inserted card carry no PSAM number, which DeviceControl makes the PIN block under (README).
 * A PIN block sent under the session key of its PSAM number comes back under the loaded PIN key.
 *
 * Replies: flag 0x02, the command code, result, payload length (2 bytes), payload, 4-byte MAC.
 */
public class ElvotroBtReader {
    public static final byte OK = 0x00;
    public static final byte ACK = (byte) 0x80;
    public static final byte BAD_MAC = (byte) 0xFF;
    public static final byte KEY_ERROR = 0x03;
    public static final byte NO_KEY = 0x04;

    private final byte[] macKey;
    private final String serial;
    private final byte[] psamNo;
    private byte[] masterKey;
    private byte[] pinKey;
    private volatile boolean holdCard;

    public ElvotroBtReader(byte[] macKey, String serial, byte[] psamNo) {
        this.macKey = macKey;
        this.serial = serial;
        this.psamNo = psamNo;
    }

    /** Answers no card read until told to, as a reader waiting for a card. */
    public void setHoldCard(boolean hold) {
        holdCard = hold;
    }

    /** Serves one link: reads commands from the phone and writes the replies. */
    public void attach(final InputStream fromPhone, final OutputStream toPhone) {
        Thread t = new Thread(() -> serve(fromPhone, toPhone), "elvotro-reader-standin");
        t.setDaemon(true);
        t.start();
    }

    private void serve(InputStream in, OutputStream out) {
        try {
            while (true) {
                byte[] header = readFully(in, 6);
                int len = ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
                byte[] rest = readFully(in, len + 8);
                byte[] message = new byte[6 + len];
                System.arraycopy(header, 0, message, 0, 6);
                System.arraycopy(rest, 0, message, 6, len);
                byte[] mac = Arrays.copyOfRange(rest, len, len + 4);
                byte[] random = Arrays.copyOfRange(rest, len + 4, len + 8);
                byte[] code = {header[1], header[2]};
                if (!Arrays.equals(mac, commandMac(message, random))) {
                    reply(out, code, BAD_MAC, null);
                    continue;
                }
                handle(out, code, message);
            }
        } catch (IOException e) {
            // this link is closed; each link is served on its own
        }
    }

    private void handle(OutputStream out, byte[] code, byte[] m) throws IOException {
        int cmd = ((code[0] & 0xFF) << 8) | (code[1] & 0xFF);
        switch (cmd) {
            case 0x091B: // terminal information
                reply(out, code, OK, terminalInfo());
                break;
            case 0x0926: // master key: seq, then index, length, key
                reply(out, code, loadMasterKey(m), null);
                break;
            case 0x0210: // work keys: seq, count, then tag 1 (PIN), 2 (MAC), 3 (track)
                reply(out, code, loadWorkKeys(m), null);
                break;
            case 0x02A0: // card read
                reply(out, code, ACK, null);
                if (!holdCard) {
                    reply(out, code, OK, cardData(m));
                }
                break;
            case 0x0220: // PIN block under the session key of the PSAM number
                byte[] pin = translatePin(m);
                reply(out, code, pin == null ? NO_KEY : OK, pin);
                break;
            default:
                reply(out, code, OK, null);
                break;
        }
    }

    private byte[] terminalInfo() {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        byte[] sn = serial.getBytes();
        byte[] version = "V1.0.3".getBytes();
        p.write(0x21); // terminal type
        p.write(0);
        p.write(0x01 | 0x02 | 0x80); // terminal number, version, key state follow
        p.write(0);
        p.write(sn.length);
        p.write(sn, 0, sn.length);
        p.write(version.length);
        p.write(version, 0, version.length);
        p.write((masterKey != null ? 0x01 : 0) | (pinKey != null ? 0x02 : 0));
        return p.toByteArray();
    }

    private byte loadMasterKey(byte[] m) {
        int keyLen = m[8] & 0xFF;
        byte[] key = Arrays.copyOfRange(m, 9, 9 + keyLen);
        if (key.length != 20 || !checkValueMatches(Arrays.copyOf(key, 16), key)) {
            return KEY_ERROR;
        }
        masterKey = Arrays.copyOf(key, 16);
        pinKey = null;
        return OK;
    }

    private byte loadWorkKeys(byte[] m) {
        int count = m[7] & 0xFF;
        int pos = 8;
        for (int i = 0; i < count; i++) {
            int tag = m[pos];
            int len = m[pos + 1] & 0xFF;
            byte[] data = Arrays.copyOfRange(m, pos + 2, pos + 2 + len);
            pos += 2 + len;
            if (tag != 1) {
                continue;
            }
            if (masterKey == null) {
                return NO_KEY;
            }
            byte[] clear = crypt(Cipher.DECRYPT_MODE, masterKey, Arrays.copyOf(data, 16));
            if (data.length < 20 || !checkValueMatches(clear, data)) {
                return KEY_ERROR;
            }
            pinKey = clear;
        }
        return OK;
    }

    /** The last 4 bytes of the 20 are the key encrypted over zeros, first 4 bytes. */
    private static boolean checkValueMatches(byte[] clearKey, byte[] twenty) {
        byte[] kcv = crypt(Cipher.ENCRYPT_MODE, clearKey, new byte[8]);
        return Arrays.equals(Arrays.copyOf(kcv, 4), Arrays.copyOfRange(twenty, 16, 20));
    }

    /**
     * The card read command: control, 4 status bytes, 7 code bytes, 3 bytes, then length-value
     * fields (random, amount text, terminal TLV data, extra). The IC data returned holds the
     * terminal TLV data and the amount.
     */
    private byte[] cardData(byte[] m) {
        int pos = 6 + 1 + 4 + 7 + 3;
        int tlvLen = m[pos] & 0xFF;
        pos += 1 + tlvLen;
        int textLen = m[pos] & 0xFF;
        String amount = new String(m, pos + 1, textLen);
        pos += 1 + textLen;
        int cardLen = m[pos] & 0xFF;
        byte[] terminalTlv = Arrays.copyOfRange(m, pos + 1, pos + 1 + cardLen);

        String pan = System.getProperty("reader.card.pan", "6222021001123456789");
        String expiry = System.getProperty("reader.card.expiry", "3012");
        String track2 = System.getProperty("reader.card.track2", pan + "=" + expiry + "2201234567");
        String t2 = track2.replace('=', 'D');
        if (t2.length() % 2 == 1) {
            t2 += "F";
        }
        byte[] track = hex(t2);
        byte[] random = {0x11, 0x22, 0x33, 0x44};

        ByteArrayOutputStream ic = new ByteArrayOutputStream();
        ic.write(terminalTlv, 0, terminalTlv.length);
        byte[] amt = hex(String.format("%012d", Long.parseLong(amount)));
        ic.write(0x9F);
        ic.write(0x02);
        ic.write(amt.length);
        ic.write(amt, 0, amt.length);

        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(0x80 | 0x10); // track lengths follow, track in clear
        p.write(0);
        p.write(0);
        p.write(0);
        p.write(0x03); // contactless, online
        p.write(track.length + 4);
        p.write(track, 0, track.length);
        p.write(random, 0, 4);
        p.write(0);
        p.write(track.length);
        p.write(0);
        p.write(expiry.getBytes(), 0, 4);
        p.write(pan.length());
        p.write(pan.getBytes(), 0, pan.length());
        byte[] panBlock = panBlock(pan);
        p.write(panBlock, 0, 8);
        p.write(1);
        p.write(0x01); // card sequence number
        p.write(new byte[] {0x42, 0x03, 0x00}, 0, 3); // CVM: online PIN
        byte[] icData = ic.toByteArray();
        p.write(icData.length >> 8);
        p.write(icData.length & 0xFF);
        p.write(icData, 0, icData.length);
        p.write(psamNo.length);
        p.write(psamNo, 0, psamNo.length);
        return p.toByteArray();
    }

    /** ISO 9564 format 0 PAN block: 0000 and the 12 digits before the check digit. */
    static byte[] panBlock(String pan) {
        String twelve = pan.substring(pan.length() - 13, pan.length() - 1);
        return hex("0000" + twelve);
    }

    /** cmd 0220: length, then random and PIN block as length-value fields. */
    private byte[] translatePin(byte[] m) {
        if (pinKey == null) {
            return null;
        }
        int pos = 6;
        int rLen = m[pos] & 0xFF;
        byte[] random = Arrays.copyOfRange(m, pos + 1, pos + 1 + rLen);
        pos += 1 + rLen;
        int eLen = m[pos] & 0xFF;
        byte[] enc = Arrays.copyOfRange(m, pos + 1, pos + 1 + eLen);
        byte[] psamKey = new byte[16];
        System.arraycopy(psamNo, 0, psamKey, 0, 8);
        System.arraycopy(psamNo, 0, psamKey, 8, 8);
        byte[] session = crypt(Cipher.ENCRYPT_MODE, psamKey, random);
        byte[] clearBlock = crypt(Cipher.DECRYPT_MODE, session, enc);
        return crypt(Cipher.ENCRYPT_MODE, pinKey, clearBlock);
    }

    private byte[] commandMac(byte[] message, byte[] random) {
        byte[] seed = {(byte) 0xFF, 0x00, random[0], random[1], random[2], random[3], (byte) 0xAA, 0x55};
        byte[] session = crypt(Cipher.ENCRYPT_MODE, macKey, seed);
        return Arrays.copyOf(crypt(Cipher.ENCRYPT_MODE, session, xorBlock(message)), 4);
    }

    private void reply(OutputStream out, byte[] code, byte result, byte[] payload) throws IOException {
        int len = payload == null ? 0 : payload.length;
        byte[] body = new byte[6 + len];
        body[0] = 0x02;
        body[1] = code[0];
        body[2] = code[1];
        body[3] = result;
        body[4] = (byte) (len >> 8);
        body[5] = (byte) len;
        if (len > 0) {
            System.arraycopy(payload, 0, body, 6, len);
        }
        byte[] mac = Arrays.copyOf(crypt(Cipher.ENCRYPT_MODE, Arrays.copyOf(macKey, 8), xorBlock(body)), 4);
        synchronized (out) {
            out.write(body);
            out.write(mac);
            out.flush();
        }
    }

    private static byte[] xorBlock(byte[] data) {
        byte[] block = new byte[8];
        for (int i = 0; i < data.length; i++) {
            block[i % 8] ^= data[i];
        }
        return block;
    }

    /** DES for an 8-byte key, 3DES (K1 K2 K1) for 16 bytes; ECB, no padding. */
    static byte[] crypt(int mode, byte[] key, byte[] data) {
        try {
            Cipher c;
            if (key.length >= 16) {
                byte[] k = new byte[24];
                System.arraycopy(key, 0, k, 0, 16);
                System.arraycopy(key, 0, k, 16, 8);
                c = Cipher.getInstance("DESede/ECB/NoPadding");
                c.init(mode, new SecretKeySpec(k, "DESede"));
            } else {
                c = Cipher.getInstance("DES/ECB/NoPadding");
                c.init(mode, new SecretKeySpec(key, 0, 8, "DES"));
            }
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static byte[] readFully(InputStream in, int count) throws IOException {
        byte[] buf = new byte[count];
        int off = 0;
        while (off < count) {
            int n;
            try {
                n = in.read(buf, off, count - off);
            } catch (IOException e) {
                // A piped link reports the end of the phone's last writing thread; the next
                // command comes from another thread, so the reader keeps waiting.
                if ("Pipe broken".equals(e.getMessage()) || "Write end dead".equals(e.getMessage())) {
                    continue;
                }
                throw e;
            }
            if (n < 0) {
                throw new IOException("closed");
            }
            off += n;
        }
        return buf;
    }
}

/*
 * Stand-in for the XN Bluetooth card reader (mini-POS) at the far end of the SPP socket that
 * com.renlario.minipos.bluetooth.BluetoothService opens. It reads the XN frames the SDK's
 * MessageFactory builds ('X' 'N', 2-byte BCD length, '/', 2-byte command, frame number, data,
 * ETX 0x03, XOR LRC) and answers them the way MessageFactory.parseMessage reads replies (the
 * same head with the next frame number, a 2-character response code "00", the reply data, ETX,
 * LRC). It reports a serial number, keeps the keys it is given, and on a card read returns the
 * test card the settings name:
 *   reader.sn           serial number (15 characters)       default XN2016000000001
 *   reader.card.pan     PAN                                  default 6222021001115550120
 *   reader.card.expiry  expiry YYMM                          default 2912
 *   reader.card.track2  track 2                              default <pan>=<expiry>1010000000000
 *   reader.card.type    MAG (swiped) or IC (inserted: the EMV steps give PAN, track 2, expiry)
 *   reader.pin          PIN typed on the reader's keypad     default 123456
 * PIN blocks are ISO 9564 format 0 under the loaded PIN key (triple DES, ECB). Work keys arrive
 * encrypted under the main key and are decrypted with it, as a reader does. It answers the
 * frames of each link and each phone thread that writes or reads, until stop().
 */
package reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class XnReader implements Runnable {
    private final InputStream in;
    private final OutputStream out;
    private volatile boolean running = true;
    private Thread thread;

    /** Main keys by index, as given; the PIN key decrypted under main key 0. */
    private final byte[][] mainKeys = new byte[16][];
    private byte[] pinKey;
    /** CA public keys and AIDs the SDK loaded (RID + index, AID). */
    public final List<String> caPublicKeys = new ArrayList<String>();
    public final List<String> aids = new ArrayList<String>();
    /** Beeps asked for. */
    public int beeps;

    /** in: the bytes the phone writes to the socket; out: what the phone reads from it. */
    public XnReader(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public XnReader start() {
        thread = new Thread(this, "xn-reader");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
        }
    }

    public byte[] pinKey() {
        return pinKey;
    }

    public static String pan() {
        return System.getProperty("reader.card.pan", "6222021001115550120");
    }

    public static String expiry() {
        return System.getProperty("reader.card.expiry", "2912");
    }

    public static String track2() {
        return System.getProperty("reader.card.track2", pan() + "=" + expiry() + "1010000000000");
    }

    @Override
    public void run() {
        while (running) {
            try {
                byte[] reply = answer(readFrame());
                if (reply != null && running) { // a stopped reader answers nothing
                    out.write(reply);
                    out.flush();
                }
            } catch (IOException e) {
                // The phone thread at the other end of the pipe ended; the next one takes over.
                try {
                    Thread.sleep(20);
                } catch (InterruptedException stopped) {
                    return;
                }
            }
        }
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("closed");
        }
        return b;
    }

    /** One whole frame from 'X' 'N' on; null when the link ends. */
    private byte[] readFrame() throws IOException {
        int prev = -1;
        while (true) {
            int b = readByte();
            if (prev == 'X' && b == 'N') {
                break;
            }
            prev = b;
        }
        int l1 = readByte();
        int l2 = readByte();
        int length = fromBcd(l1) * 100 + fromBcd(l2);
        byte[] frame = new byte[length + 6];
        frame[0] = 'X';
        frame[1] = 'N';
        frame[2] = (byte) l1;
        frame[3] = (byte) l2;
        for (int i = 4; i < frame.length; i++) {
            frame[i] = (byte) readByte();
        }
        return frame;
    }

    /** The reply to one frame; a frame with a bad ETX or LRC gets none. */
    byte[] answer(byte[] f) {
        int n = f.length;
        if (f[n - 2] != 0x03 || lrc(f, 2, n - 1) != f[n - 1]) {
            return null;
        }
        int cmd = ((f[5] & 0xFF) << 8) | (f[6] & 0xFF);
        byte seq = f[7];
        byte[] data = Arrays.copyOfRange(f, 8, n - 2);
        String code = "00";
        byte[] payload = new byte[0];
        switch (cmd) {
            case 0xF101: // device info: sn, init status, version, version info
                payload = concat(fixed(System.getProperty("reader.sn", "XN2016000000001"), 15),
                        new byte[]{1}, field("V1.0.0".getBytes()), field("XN mini-POS".getBytes()));
                break;
            case 0x1D01: // beep: count, frequency, time, interval (2 bytes each)
                beeps += ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
                break;
            case 0x3A22: { // main key: encrypt flag, index, length, d1, d2, kvc
                int index = data[1];
                mainKeys[index] = Arrays.copyOfRange(data, 3, data[2] == 1 ? 11 : 19);
                payload = new byte[]{0};
                break;
            }
            case 0x3A23: { // work keys: index, length, PIN d1 d2 kvc, MAC d1 d2 kvc, track d1 d2 kvc
                byte[] mk = mainKeys[data[0]];
                if (mk == null) {
                    payload = new byte[]{1};
                    break;
                }
                byte[] enc = Arrays.copyOfRange(data, 2, data[1] == 1 ? 10 : 18);
                pinKey = des(Cipher.DECRYPT_MODE, mk, enc);
                payload = new byte[]{0};
                break;
            }
            case 0x1C01: { // CA public key: action, prefixed TLV list (9F06 RID, 9F22 index)
                byte[] tlv = unfield(data, 1);
                String id = hex(tag(tlv, 0x9F06)) + hex(tag(tlv, 0x9F22));
                caPublicKeys.add(id);
                payload = field(hexBytes(id));
                break;
            }
            case 0x1C02: { // AID: action, prefixed TLV list (9F06 AID)
                String id = hex(tag(unfield(data, 1), 0x9F06));
                aids.add(id);
                payload = field(hexBytes(id));
                break;
            }
            case 0xD121: // open the card readers: the test card is swiped (1) or inserted (2)
                payload = new byte[]{(byte) ("IC".equals(System.getProperty("reader.card.type")) ? 2 : 1)};
                break;
            case 0x1C05: // start EMV: goes online (1), with the online PIN (1)
                payload = new byte[]{1, 1};
                break;
            case 0x1C04: // EMV data: the card's values of the tags asked for (prefixed tag list)
                payload = emvData(unfield(data, 0));
                break;
            case 0x1C07: // end EMV
                break;
            case 0xD122: { // read tracks: mode, PAN, expiry, service code, track lengths, tracks
                String t2 = track2();
                int sep = t2.indexOf('=');
                String service = sep > 0 && t2.length() >= sep + 8 ? t2.substring(sep + 5, sep + 8) : "000";
                payload = concat(new byte[]{0}, field(pan().getBytes()), hexBytes(expiry()),
                        service.getBytes(), new byte[]{(byte) t2.length(), 0}, field(t2.getBytes()));
                break;
            }
            case 0x1A23: { // PIN typed on the phone: prefixed PIN, prefixed card number
                byte[] pin = unfield(data, 0);
                byte[] card = unfield(data, 2 + pin.length);
                payload = pinBlock(new String(pin), new String(card));
                if (payload == null) {
                    code = "04";
                    payload = new byte[0];
                }
                break;
            }
            case 0x1A21: { // PIN on the reader's keypad: max length, timeout, prefixed card number
                String pin = System.getProperty("reader.pin", "123456");
                byte[] block = pinBlock(pin, new String(unfield(data, 2)));
                if (block == null) {
                    code = "04";
                } else {
                    payload = concat(new byte[]{0, (byte) pin.length()}, block);
                }
                break;
            }
            default:
                code = "06";
        }
        return frame(f[5], f[6], seq == 0x7F ? 1 : (byte) (seq + 1), code, payload);
    }

    private static byte[] frame(byte c1, byte c2, byte seq, String code, byte[] payload) {
        int length = 2 + 1 + 2 + payload.length + 1;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write('X');
        b.write('N');
        b.write(toBcd(length / 100));
        b.write(toBcd(length % 100));
        b.write('/');
        b.write(c1);
        b.write(c2);
        b.write(seq);
        b.write(code.charAt(0));
        b.write(code.charAt(1));
        b.write(payload, 0, payload.length);
        b.write(0x03);
        byte[] f = b.toByteArray();
        byte[] all = Arrays.copyOf(f, f.length + 1);
        all[f.length] = lrc(f, 2, f.length);
        return all;
    }

    /** TLVs of the test card for the tags asked for that it has (PAN, track 2, expiry, sequence). */
    private static byte[] emvData(byte[] tags) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < tags.length; ) {
            int t = tags[i++] & 0xFF;
            if ((t & 0x1F) == 0x1F) {
                t = (t << 8) | (tags[i++] & 0xFF);
            }
            String v = t == 0x5A ? pan() : t == 0x57 ? track2().replace('=', 'D') : t == 0x5F24 ? expiry() + "31"
                    : t == 0x5F34 ? "01" : null;
            if (v != null) {
                byte[] value = hexBytes(v.length() % 2 == 0 ? v : v + "F");
                if (t > 0xFF) {
                    b.write(t >> 8);
                }
                b.write(t & 0xFF);
                b.write(value.length);
                b.write(value, 0, value.length);
            }
        }
        return b.toByteArray();
    }

    /** ISO 9564 format 0 PIN block under the PIN key; null without a PIN key. */
    public static byte[] pinBlock(byte[] pinKey, String pin, String pan) {
        if (pinKey == null) {
            return null;
        }
        StringBuilder p = new StringBuilder(String.format("%02d", pin.length())).append(pin);
        while (p.length() < 16) {
            p.append('F');
        }
        String digits = pan.substring(0, pan.length() - 1);
        String a = "0000" + ("000000000000" + digits).substring(digits.length());
        byte[] pb = hexBytes(p.toString());
        byte[] ab = hexBytes(a);
        for (int i = 0; i < 8; i++) {
            pb[i] ^= ab[i];
        }
        return des(Cipher.ENCRYPT_MODE, pinKey, pb);
    }

    private byte[] pinBlock(String pin, String pan) {
        return pinBlock(pinKey, pin, pan);
    }

    /** Triple DES (ECB) with a 8- or 16-byte key. */
    public static byte[] des(int mode, byte[] key, byte[] data) {
        try {
            byte[] k = new byte[24];
            System.arraycopy(key, 0, k, 0, 8);
            System.arraycopy(key, key.length >= 16 ? 8 : 0, k, 8, 8);
            System.arraycopy(key, 0, k, 16, 8);
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(mode, new SecretKeySpec(k, "DESede"));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Value of a one- or two-byte tag in a BER-TLV list (short lengths and 0x81). */
    private static byte[] tag(byte[] tlv, int wanted) {
        int i = 0;
        while (i < tlv.length) {
            int t = tlv[i++] & 0xFF;
            if ((t & 0x1F) == 0x1F) {
                t = (t << 8) | (tlv[i++] & 0xFF);
            }
            int len = tlv[i++] & 0xFF;
            if (len == 0x81) {
                len = tlv[i++] & 0xFF;
            } else if (len == 0x82) {
                len = ((tlv[i] & 0xFF) << 8) | (tlv[i + 1] & 0xFF);
                i += 2;
            }
            if (t == wanted) {
                return Arrays.copyOfRange(tlv, i, i + len);
            }
            i += len;
        }
        return new byte[0];
    }

    /** 2-byte BCD length and the bytes. */
    private static byte[] field(byte[] value) {
        return concat(new byte[]{toBcd(value.length / 100), toBcd(value.length % 100)}, value);
    }

    private static byte[] unfield(byte[] data, int at) {
        int len = fromBcd(data[at] & 0xFF) * 100 + fromBcd(data[at + 1] & 0xFF);
        return Arrays.copyOfRange(data, at + 2, at + 2 + len);
    }

    private static byte[] fixed(String s, int len) {
        byte[] b = new byte[len];
        Arrays.fill(b, (byte) ' ');
        byte[] v = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(v, 0, b, 0, Math.min(len, v.length));
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            b.write(p, 0, p.length);
        }
        return b.toByteArray();
    }

    private static byte lrc(byte[] b, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++) {
            x ^= b[i];
        }
        return x;
    }

    private static byte toBcd(int v) {
        return (byte) (((v / 10) << 4) | (v % 10));
    }

    private static int fromBcd(int b) {
        return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] hexBytes(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}

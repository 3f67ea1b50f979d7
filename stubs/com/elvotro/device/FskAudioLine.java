// Stand-in for the audio line from the elvotro audio-jack reader: the 16-bit PCM the phone records when the reader sends a frame in FSK.
package com.elvotro.device;

import java.io.ByteArrayOutputStream;

/**
 * Encodes frames as the reader sends them over the headset line: a run of idle one bits, then
 * each byte as a start bit 0, eight data bits (least significant first) and a stop bit 1,
 * then silence. A one is a cycle at the one frequency, a zero two cycles at the zero frequency
 * (1000 and 2000 Hz at 1000 baud, sampled at 8000 Hz), continuous in phase. Output is PCM
 * 16-bit little-endian.
 */
public class FskAudioLine {
    public static final int SAMPLE_RATE = 8000;
    public static final int BAUD = 1000;
    public static final int ONE_HZ = 1000;
    public static final int ZERO_HZ = 2000;
    private static final double AMPLITUDE = 20000;

    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    private double phase = Math.PI / 8;

    /** The reader's frame: 0x6D, data length (2 bytes), data, XOR of all before. */
    public static byte[] frame(byte[] data) {
        byte[] f = new byte[data.length + 4];
        f[0] = 0x6D;
        f[1] = (byte) (data.length >> 8);
        f[2] = (byte) data.length;
        System.arraycopy(data, 0, f, 3, data.length);
        byte x = 0;
        for (int i = 0; i < f.length - 1; i++) {
            x ^= f[i];
        }
        f[f.length - 1] = x;
        return f;
    }

    /** Appends the sound of the bytes as sent, preceded by idle and followed by silence. */
    public FskAudioLine send(byte[] bytes) {
        for (int i = 0; i < 80; i++) {
            bit(1);
        }
        for (byte b : bytes) {
            bit(0);
            for (int i = 0; i < 8; i++) {
                bit((b >> i) & 1);
            }
            bit(1);
        }
        for (int i = 0; i < 4; i++) {
            bit(1);
        }
        silence(400);
        return this;
    }

    public FskAudioLine silence(int samples) {
        for (int i = 0; i < samples; i++) {
            sample(0);
        }
        return this;
    }

    private void bit(int value) {
        int hz = value == 1 ? ONE_HZ : ZERO_HZ;
        int n = SAMPLE_RATE / BAUD;
        for (int i = 0; i < n; i++) {
            sample((short) (AMPLITUDE * Math.sin(phase)));
            phase += 2 * Math.PI * hz / SAMPLE_RATE;
        }
    }

    private void sample(int s) {
        pcm.write(s & 0xFF);
        pcm.write((s >> 8) & 0xFF);
    }

    public byte[] pcm() {
        return pcm.toByteArray();
    }
}

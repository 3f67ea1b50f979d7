/*
 * The first write creates the file, reserves a 44-byte zero header and then appends raw samples,
 * counting the bytes. close reopens the file and overwrites that space with a RIFF header built
 * from the count. An I/O error drops the stream, so a later write starts the file anew.
 */
package com.elvotro.android.audio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 16-bit mono PCM written to a WAV file, the header completed on close.
 */
class WavFile {
    private final File file;
    private final int sampleRate;
    private FileOutputStream out;
    private int dataBytes;

    WavFile(String dir, String name, int sampleRate) {
        this.file = new File(dir, name);
        this.sampleRate = sampleRate;
    }

    synchronized void write(byte[] pcm, int len) {
        try {
            if (out == null) {
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file);
                // Placeholder for the header, whose sizes are unknown until close.
                out.write(new byte[44]);
            }
            out.write(pcm, 0, len);
            dataBytes += len;
        } catch (IOException e) {
            out = null;
        }
    }

    synchronized void close() {
        if (out == null) {
            return;
        }
        try {
            out.close();
            // Mode "rw" keeps the samples and overwrites only the first 44 bytes.
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                raf.write(header());
            }
        } catch (IOException e) {
            // recording is diagnostic only
        }
        // Cleared, so a second close does nothing.
        out = null;
    }

    private byte[] header() {
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus data, so
        // 1000 data bytes give 1036.
        le(h, 4, 36 + dataBytes, 4);
        put(h, 8, "WAVEfmt ");
        le(h, 16, 16, 4);
        le(h, 20, 1, 2);
        le(h, 22, 1, 2);
        le(h, 24, sampleRate, 4);
        // Byte rate is two bytes per mono 16-bit sample: 8000 Hz gives 16000.
        le(h, 28, sampleRate * 2, 4);
        le(h, 32, 2, 2);
        le(h, 34, 16, 2);
        put(h, 36, "data");
        le(h, 40, dataBytes, 4);
        return h;
    }

    private static void put(byte[] h, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            h[at + i] = (byte) s.charAt(i);
        }
    }

    /**
     * Little-endian: v 0x1F40 with n 4 gives 40 1F 00 00.
     */
    private static void le(byte[] h, int at, int v, int n) {
        for (int i = 0; i < n; i++) {
            h[at + i] = (byte) (v >> (8 * i));
        }
    }
}

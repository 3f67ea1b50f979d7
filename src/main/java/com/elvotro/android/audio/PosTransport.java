/*
 * Builds PCM samples in memory and plays them only on flush. write wraps data in a frame and
 * appends the preamble, the bits of each byte and a four-bit tail to pending through bit. bit
 * produces samplesPerBit samples from a running phase. flush sends everything pending to a
 * streaming AudioTrack created on first use, and to a WAV file when recording is on. close
 * releases the track and completes the WAV header.
 */
package com.elvotro.android.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.elvotro.android.data.FskCodeParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Sending side of the audio line: each command goes out as a frame (0x6D, length, data, XOR)
 * after a preamble of idle one bits; a byte is a start bit 0, eight data bits (least
 * significant first) and a stop bit 1, a one at the one frequency, a zero at the zero
 * frequency, continuous in phase, played on the headset output.
 */
public class PosTransport {
    private static final double AMPLITUDE = 30000;
    private FskCodeParams params;
    private int headLength;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    /**
     * Radians, carried across bits and writes so the wave never jumps.
     */
    private double phase;
    private String recordDir;
    private String recordName;
    private boolean recording;
    private WavFile wav;
    private AudioTrack track;

    PosTransport(FskCodeParams params, int headLength) {
        setCodeParams(params, headLength);
    }

    public void setCodeParams(FskCodeParams params, int headLength) {
        this.params = params;
        this.headLength = headLength;
    }

    public void setRecordFile(String dir, String name) {
        recordDir = dir;
        recordName = name;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    /** Samples of the preamble. */
    public int getPreambleLength() {
        // Example: headLength 20 at 36 samples per bit gives 720 samples.
        return headLength * samplesPerBit();
    }

    private int samplesPerBit() {
        // Integer division with a floor of 1: 44100 / 1200 gives 36, and the remainder is dropped.
        return Math.max(1, params.getSampleRate() / params.getRate());
    }

    public synchronized void write(byte[] data) throws IOException {
        // Four extra bytes: marker, two length bytes and the XOR check.
        byte[] frame = new byte[data.length + 4];
        frame[0] = 0x6D;
        // Length is high byte first: 300 data bytes give 0x01 0x2C.
        frame[1] = (byte) (data.length >> 8);
        frame[2] = (byte) data.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        byte x = 0;
        // XOR of every byte before the last, marker and length included. For data {0x01}, the
        // frame is 6D 00 01 and the check is 6D ^ 00 ^ 01 ^ 01 = 0x6D.
        for (int i = 0; i < frame.length - 1; i++) {
            x ^= frame[i];
        }
        frame[frame.length - 1] = x;
        for (int i = 0; i < headLength; i++) {
            bit(1);
        }
        for (byte b : frame) {
            bit(0);
            for (int i = 0; i < 8; i++) {
                // Only shifts 0 to 7 are used, so the sign extension of a negative b never shows
                // in the result.
                bit((b >> i) & 1);
            }
            bit(1);
        }
        // Four idle one bits after the last stop bit.
        for (int i = 0; i < 4; i++) {
            bit(1);
        }
    }

    private void bit(int value) {
        int hz = value == 1 ? params.getOneFrequency() : params.getZeroFrequency();
        int n = samplesPerBit();
        for (int i = 0; i < n; i++) {
            // 30000 stays within the 16-bit range of ±32767, and each sample goes out
            // little-endian, low byte first.
            int s = (int) (AMPLITUDE * Math.sin(phase));
            pending.write(s & 0xFF);
            pending.write((s >> 8) & 0xFF);
            // The phase advances 2π·hz/rate per sample, so a frequency change continues the wave
            // instead of restarting it at zero.
            phase += 2 * Math.PI * hz / params.getSampleRate();
        }
    }

    /** Plays what was written. */
    public synchronized void flush() throws IOException {
        byte[] pcm = pending.toByteArray();
        // Cleared before playback, so a failed write does not replay the same samples on the next
        // flush.
        pending.reset();
        if (pcm.length == 0) {
            return;
        }
        if (recording && recordDir != null) {
            if (wav == null) {
                wav = new WavFile(recordDir, recordName, params.getSampleRate());
            }
            wav.write(pcm, pcm.length);
        }
        if (track == null) {
            int rate = params.getSampleRate();
            // The track's buffer is sized at the first flush, never below the platform minimum.
            int size = Math.max(pcm.length,
                    AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
            track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
            track.play();
        }
        // write blocks until the samples are queued; a negative result is an error code.
        if (track.write(pcm, 0, pcm.length) < 0) {
            throw new IOException("audio output refused the data");
        }
    }

    synchronized void close() {
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
        if (wav != null) {
            wav.close();
            wav = null;
        }
    }
}

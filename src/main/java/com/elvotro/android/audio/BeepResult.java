/*
 * Runs a daemon thread that reads 16-bit mono microphone samples, optionally copies them to a WAV
 * file, and feeds them to FskDecoder under this object's lock. The inner bytes of each good frame
 * go onto a blocking queue. read drains that queue with a timeout per byte, so the thread and the
 * reader share only the queue and the volatile fields. setEnabled starts the thread and
 * stopRecording ends it. setRecordFile and setRecording must come before setEnabled, because the
 * WAV file is opened when the thread starts.
 */
package com.elvotro.android.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.elvotro.android.config.Logger2;
import com.elvotro.android.data.FskCodeParams;
import com.elvotro.android.fsk.DecodeResult;
import com.elvotro.android.fsk.FskDecoder;
import com.elvotro.android.parameters.ShortAudioSettings;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Receiving side of the audio line: records the microphone input, decodes the reader's frames
 * (0x6D, length, data, XOR) with FskDecoder and hands out, per frame, its 2-byte length and data.
 */
public class BeepResult {

    /** Receiver state; code 2 is an error (a frame failed its checksum). */
    public enum State {
        /**
         * State codes as reported by getCode: IDLE 0, RUNNING 1, ERROR 2.
         */
        IDLE(0), RUNNING(1), ERROR(2);

        private final int code;

        State(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private final Logger2 logger = Logger2.getLogger(BeepResult.class);
    private final ShortAudioSettings settings;
    @SuppressWarnings("deprecation")
    private static final Byte CANCEL = new Byte((byte) 0);
    private final LinkedBlockingQueue<Byte> bytes = new LinkedBlockingQueue<>();
    private FskCodeParams params;
    private FskDecoder decoder;
    private volatile State state = State.IDLE;
    private volatile boolean paused;
    private volatile Thread recorder;
    /**
     * Wait per byte in read, in milliseconds.
     */
    private int timeoutMs = 5000;
    private String recordDir;
    private String recordName;
    private boolean recording;
    private WavFile wav;

    BeepResult(FskCodeParams params, ShortAudioSettings settings) {
        this.settings = settings;
        setCodeParams(params);
    }

    public synchronized void setCodeParams(FskCodeParams params) {
        this.params = params;
        // Falls back to default settings when none were given. A new decoder replaces the old one,
        // so any partly decoded frame is lost.
        decoder = new FskDecoder(settings != null ? settings : defaultSettings());
        decoder.configure(params);
    }

    private static ShortAudioSettings defaultSettings() {
        ShortAudioSettings s = new ShortAudioSettings();
        s.setExtraValue("1");
        return s;
    }

    public void setTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public void setRecordFile(String dir, String name) {
        recordDir = dir;
        recordName = name;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public State getState() {
        return state;
    }

    /** Releases a read waiting now; it returns what it has. */
    @SuppressWarnings("deprecation")
    public void cancel() {
        // Clearing first makes the marker the next byte polled. A read waiting now ends at once;
        // if none is waiting, the next read stops at the marker.
        bytes.clear();
        bytes.offer(CANCEL);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** Starts or stops recording the line. */
    public synchronized void setEnabled(boolean enabled) {
        // Enabling while already running does nothing. A fresh start drops bytes left from before.
        if (enabled && recorder == null) {
            bytes.clear();
            state = State.RUNNING;
            recorder = new Thread(this::record, "elvotro-audio-in");
            recorder.setDaemon(true);
            recorder.start();
        } else if (!enabled) {
            stopRecording();
        }
    }

    public synchronized void stopRecording() {
        Thread t = recorder;
        // Clearing recorder first makes the loop condition in record false, which is what ends the
        // thread; the interrupt is sent as well.
        recorder = null;
        if (t != null) {
            t.interrupt();
        }
        if (wav != null) {
            wav.close();
            wav = null;
        }
        state = State.IDLE;
    }

    private void record() {
        int rate = params.getSampleRate();
        // At least the platform minimum, larger if params ask for it: bufferLength 4096 with a
        // minimum of 3584 gives 4096.
        int size = Math.max(params.getBufferLength(),
                AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord in = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size);
        if (recording && recordDir != null) {
            wav = new WavFile(recordDir, recordName, rate);
        }
        byte[] pcm = new byte[params.getBufferLength()];
        try {
            in.startRecording();
            // The loop runs only while this thread is the registered recorder, so a stop followed
            // by a new start leaves the old loop to exit.
            while (recorder == Thread.currentThread()) {
                int n = in.read(pcm, 0, pcm.length);
                // A negative count is an AudioRecord error and ends the loop. A count of 0, or
                // paused, skips the buffer, so paused audio is neither saved nor decoded.
                if (n <= 0 || paused) {
                    if (n < 0) {
                        break;
                    }
                    continue;
                }
                if (wav != null) {
                    wav.write(pcm, n);
                }
                // Dropping the low bit passes only whole 16-bit samples: 4095 bytes become 4094.
                decode(pcm, n & ~1);
            }
        } finally {
            // Runs even if reading throws, so the microphone is always released.
            in.stop();
            in.release();
        }
    }

    /**
     * Synchronized with setCodeParams, so the decoder cannot be replaced mid-buffer.
     */
    private synchronized void decode(byte[] pcm, int len) {
        if (!decoder.loadSamples(pcm, len)) {
            return;
        }
        decoder.processBuffer(Boolean.TRUE);
        for (DecodeResult r = decoder.pollResult(); r != null; r = decoder.pollResult()) {
            // Only RESULT_PARTIAL results are queued; any other status is logged and sets ERROR
            // for read to see.
            if (r.status == FskDecoder.RESULT_PARTIAL) {
                // Skips the first and last payload bytes: a 6-byte payload queues indexes 1 to 4.
                for (int i = 1; i < r.payload.length - 1; i++) {
                    bytes.offer(r.payload[i]);
                }
            } else {
                logger.error("frame checksum error");
                state = State.ERROR;
            }
        }
    }

    /**
     * Reads up to len bytes of received frames, waiting at most the timeout for each; returns
     * the count read (0 when nothing came).
     */
    public int read(byte[] buffer, int offset, int len) throws IOException {
        int count = 0;
        try {
            while (count < len) {
                // An error drops queued bytes and returns the count so far; state goes back to
                // RUNNING so the next read waits normally.
                if (state == State.ERROR) {
                    state = State.RUNNING;
                    bytes.clear();
                    return count;
                }
                Byte b = bytes.poll(timeoutMs, TimeUnit.MILLISECONDS);
                // A timeout or the cancel marker ends the read early with the partial count.
                if (b == null || b == CANCEL) {
                    break;
                }
                buffer[offset + count++] = b;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the catch cleared, then returns what was read.
            Thread.currentThread().interrupt();
        }
        return count;
    }
}

/*
 * Holds the input and output code parameters and the decoder settings, creates a receiver and a
 * sender from them, and closes whichever were created. Only the most recently created receiver and
 * sender are tracked for close.
 */
package com.elvotro.android.audio;

import com.elvotro.android.data.FskCodeParams;
import com.elvotro.android.parameters.ShortAudioSettings;

import java.io.IOException;

/**
 * Opens the two directions of the audio line with their code parameters.
 */
public class ReceiveResult {
    private final FskCodeParams in;
    private final FskCodeParams out;
    private final ShortAudioSettings settings;
    private BeepResult receiver;
    private PosTransport sender;

    public ReceiveResult(boolean audio, FskCodeParams in, FskCodeParams out, ShortAudioSettings settings) {
        this.in = in;
        this.out = out;
        this.settings = settings;
    }

    public BeepResult createReceiver(Boolean soundEffect) throws IOException {
        // The receiver decodes with the in parameters.
        receiver = new BeepResult(in, settings);
        return receiver;
    }

    public PosTransport createSender(Boolean soundEffect, int headLength) throws IOException {
        // The sender encodes with the out parameters.
        sender = new PosTransport(out, headLength);
        return sender;
    }

    public void close() {
        if (receiver != null) {
            receiver.stopRecording();
        }
        if (sender != null) {
            sender.close();
        }
    }
}

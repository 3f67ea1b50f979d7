package com.elvotro.protol.android;

/**
 * Acknowledgement of a command sent by the controller: the status and the reply read.
 */
public class AckOutcome {
    final CardReaderController owner;
    public int status;
    public byte[] data;

    public AckOutcome(CardReaderController owner) {
        this.owner = owner;
    }
}

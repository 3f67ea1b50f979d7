/*
 * Parses link frames with a state machine whose state and partial fields survive between feed
 * calls, so a frame may arrive split across reads. A frame is returned only when its final byte
 * equals the last byte PosTransport.encode produces for the rebuilt frame; a bad ETX or final byte
 * resets to STX and throws.
 */
package com.landicorp.liu.comm.api;

/**
 * Reads link frames one byte at a time (see PosTransport for the layout).
 */
class FrameParser {
    private BluetoothCommManager.RecvState state = BluetoothCommManager.RecvState.STX;
    private byte command;
    private int number;
    private int length;
    private final java.util.List<Byte> data = new java.util.ArrayList<Byte>();

    /**
     * Takes one byte; returns the frame it completes, or null. A frame whose ETX or LRC is wrong
     * throws, with the frame number read so far in lastFrameNumber.
     */
    PosTransport feed(byte b) throws CommException {
        int v = b & 0xFF;
        switch (state) {
            case STX:
                // Bytes before an STX are dropped, and the STX itself is not stored.
                if (b == PosTransport.STX) {
                    data.clear();
                    state = BluetoothCommManager.RecvState.COMMAND;
                }
                return null;
            case COMMAND:
                command = b;
                state = BluetoothCommManager.RecvState.NUM_HIGH;
                return null;
            case NUM_HIGH:
                // The frame number is big-endian: 0x01 then 0x28 give 296.
                number = v << 8;
                state = BluetoothCommManager.RecvState.NUM_LOW;
                return null;
            case NUM_LOW:
                number |= v;
                state = BluetoothCommManager.RecvState.LEN_HIGH;
                return null;
            case LEN_HIGH:
                length = v << 8;
                state = BluetoothCommManager.RecvState.LEN_LOW;
                return null;
            case LEN_LOW:
                length |= v;
                // A zero length goes straight to ETX, with no DATA state.
                state = length == 0 ? BluetoothCommManager.RecvState.ETX : BluetoothCommManager.RecvState.DATA;
                return null;
            case DATA:
                data.add(b);
                if (data.size() == length) {
                    state = BluetoothCommManager.RecvState.ETX;
                }
                return null;
            case ETX:
                if (b != PosTransport.ETX) {
                    // Reset before the throw, so the next byte starts a new search for STX.
                    state = BluetoothCommManager.RecvState.STX;
                    throw new CommException("no ETX in frame " + number);
                }
                state = BluetoothCommManager.RecvState.LRC;
                return null;
            default:
                state = BluetoothCommManager.RecvState.STX;
                // A copy, since data is cleared and refilled for the next frame.
                PosTransport t = new PosTransport(command, new java.util.ArrayList<Byte>(data));
                t.setFrameNumber(number);
                byte[] enc = t.encode();
                if (enc[enc.length - 1] != b) {
                    throw new CommException("LRC error in frame " + number);
                }
                return t;
        }
    }

    /**
     * After a throw this still holds the failed frame's number until the next frame's number is
     * read.
     */
    int getFrameNumber() {
        return number;
    }
}

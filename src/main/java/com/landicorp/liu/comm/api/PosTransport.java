/*
 * Holds the parts of one outgoing frame until encode lays them out: six header bytes, the data,
 * ETX and an XOR check byte, so there are eight bytes of framing in all. The data list is kept by
 * reference, so changes made to it before encode appear in the frame.
 */
package com.landicorp.liu.comm.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A link frame: STX, command ('A' ACK, 'N' NAK, 'D' data, 'M' message, 'P' parameter, 'C'
 * cancel, 'S' shutdown), 16-bit frame number, 16-bit length, data, ETX, and the LRC (XOR of
 * command through ETX).
 */
class PosTransport {
    static final byte STX = 0x02;
    static final byte ETX = 0x03;

    private final byte command;
    private int frameNumber;
    private final List<Byte> data;

    PosTransport(byte command, List<Byte> data) {
        this.command = command;
        this.data = data == null ? new ArrayList<Byte>() : data;
    }

    static List<Byte> bytes(byte[] b) {
        List<Byte> l = new ArrayList<Byte>(b.length);
        for (byte x : b) {
            l.add(x);
        }
        return l;
    }

    byte getCommand() {
        return command;
    }

    int getFrameNumber() {
        return frameNumber;
    }

    int getFrameNum() {
        return frameNumber;
    }

    void setFrameNumber(int n) {
        // Masking keeps only the low 16 bits, so 0x10001 is stored as 1 and fits the two header
        // bytes.
        frameNumber = n & 0xFFFF;
    }

    List<Byte> getData() {
        return data;
    }

    byte[] encode() {
        int n = data.size();
        byte[] b = new byte[n + 8];
        b[0] = STX;
        b[1] = command;
        b[2] = (byte) (frameNumber >> 8);
        b[3] = (byte) frameNumber;
        b[4] = (byte) (n >> 8);
        b[5] = (byte) n;
        for (int i = 0; i < n; i++) {
            b[6 + i] = data.get(i);
        }
        b[6 + n] = ETX;
        byte lrc = 0;
        // Indexes 1 through n + 6 skip STX and stop at ETX. With two data bytes the frame is 10
        // bytes long and bytes 1 to 8 are folded into the check.
        for (int i = 1; i < n + 7; i++) {
            lrc ^= b[i];
        }
        b[7 + n] = lrc;
        return b;
    }
}

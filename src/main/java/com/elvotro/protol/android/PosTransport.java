/*
 * Holds one key's index and data. The index is 0 and the data null until set, and the array is
 * kept as given, not copied.
 */
package com.elvotro.protol.android;

/**
 * One key of a key-load command: its index and its data.
 */
public class PosTransport {
    final CardReaderController owner;
    private int index;
    private byte[] data;

    public PosTransport(CardReaderController owner) {
        this.owner = owner;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}

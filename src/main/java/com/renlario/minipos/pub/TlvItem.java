/*
 * Fixed-size buffers; tagLength and valueLength tell how much of tag and value is in use.
 */
package com.renlario.minipos.pub;

/**
 * One BER-TLV item: a one- or two-byte tag and its value.
 */
public class TlvItem {
    public byte[] tag = new byte[2];
    public int tagLength;
    public byte[] value = new byte[1024];
    public int valueLength;
}

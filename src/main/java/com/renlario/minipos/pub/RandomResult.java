/*
 * Holds eight random bytes; the array is zero-filled until a reply fills it.
 */
package com.renlario.minipos.pub;

/**
 * Random bytes from the reader (258).
 */
public class RandomResult extends BaseMessage {
    public byte[] random = new byte[8];
}

/*
 * The mac array is preallocated at eight bytes.
 */
package com.renlario.minipos.pub;

/**
 * MAC the reader computed (command 7).
 */
public class MacResult extends BaseMessage {
    public byte[] mac = new byte[8];
}

/*
 * Raw reply holder: length is stored beside data and is not derived from it.
 */
package com.renlario.minipos.pub;

/**
 * Reply of the AID command (20).
 */
public class CommandBuilder extends BaseMessage {
    public int length;
    public byte[] data;
}

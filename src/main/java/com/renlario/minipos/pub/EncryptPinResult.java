/*
 * pinBlock is preallocated at eight bytes.
 */
package com.renlario.minipos.pub;

/**
 * PIN block the reader made from a PIN typed on the phone (command 8).
 */
public class EncryptPinResult extends BaseMessage {
    public byte[] pinBlock = new byte[8];
}

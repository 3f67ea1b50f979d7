/*
 * keyType stays null and pwdLen 0 until set; pinBlock is preallocated at eight bytes.
 */
package com.renlario.minipos.pub;

/**
 * PIN typed on the reader (command 6): the key pressed, the PIN length and the encrypted PIN block.
 */
public class PinResult extends BaseMessage {
    public BluetoothCommEnum.POSKEYTYPE keyType;
    public byte pwdLen;
    public byte[] pinBlock = new byte[8];
}

/*
 * One enum field, null until a reply sets it.
 */
package com.renlario.minipos.pub;

/**
 * Card's answer to the issuer's reply (command 24).
 */
public class EmvOnlineResult extends BaseMessage {
    public BluetoothCommEnum.EMVDEALONLINERSP result;
}

/*
 * Carries one flag: whether the reader accepted the public key file.
 */
package com.renlario.minipos.pub;

/**
 * Result of sending the public key file (command 269).
 */
public class PubKeyFileResult extends BaseMessage {
    public boolean success;
}

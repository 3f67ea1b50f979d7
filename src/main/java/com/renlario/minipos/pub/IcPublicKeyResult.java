/*
 * Raw reply holder: length is kept separately from data and is not checked against it.
 */
package com.renlario.minipos.pub;

/**
 * Reply of the CA public key command (19).
 */
public class IcPublicKeyResult extends BaseMessage {
    public int length;
    public byte[] data;
}

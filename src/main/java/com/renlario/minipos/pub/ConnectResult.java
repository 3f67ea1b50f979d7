/*
 * Carries one flag besides the inherited commResult; it defaults to false.
 */
package com.renlario.minipos.pub;

/**
 * Result of connecting to the reader.
 */
public class ConnectResult extends BaseMessage {
    public boolean connected;
}

/*
 * One flag beyond commResult; it stays false until set.
 */
package com.renlario.minipos.pub;

/**
 * Result of loading the key-encryption key (command 2).
 */
public class KekResult extends BaseMessage {
    public boolean success;
}

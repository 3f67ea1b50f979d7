/*
 * One flag beyond commResult; it stays false until set.
 */
package com.renlario.minipos.pub;

/**
 * Result of checking a main key (command 5).
 */
public class MainKeyCheckResult extends BaseMessage {
    public boolean success;
}

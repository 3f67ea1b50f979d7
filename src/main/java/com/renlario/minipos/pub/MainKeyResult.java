/*
 * One flag beyond commResult; it defaults to false.
 */
package com.renlario.minipos.pub;

/**
 * Result of loading a main key (command 3): success when the reader took it.
 */
public class MainKeyResult extends BaseMessage {
    public boolean success;
}

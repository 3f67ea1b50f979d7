/*
 * A plain holder whose flag stays false until a reply sets it.
 */
package com.renlario.minipos.pub;

/**
 * Result of loading the work keys (command 4): success when the reader took them.
 */
public class WorkKeyResult extends BaseMessage {
    public boolean success;
}

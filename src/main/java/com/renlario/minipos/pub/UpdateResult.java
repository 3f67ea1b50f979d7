/*
 * A plain holder: success is false and offset is 0 until a reply sets them.
 */
package com.renlario.minipos.pub;

/**
 * Result of a firmware update (266): success and the offset reached.
 */
public class UpdateResult extends BaseMessage {
    public boolean success;
    public int offset;
}

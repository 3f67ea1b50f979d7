/*
 * Checked exception that FrameParser throws for a bad ETX or LRC; it carries only its message.
 */
package com.landicorp.liu.comm.api;

/**
 * Bytes on the link that do not make a frame.
 */
class CommException extends Exception {
    CommException(String message) {
        super(message);
    }
}

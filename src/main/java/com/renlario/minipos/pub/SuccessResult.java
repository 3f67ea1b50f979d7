/*
 * Result message with a single flag telling whether the operation succeeded.
 */
package com.renlario.minipos.pub;

public class SuccessResult extends BaseMessage {

        public boolean success;
}

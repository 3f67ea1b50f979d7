/*
 * Result message with one flag telling whether the cancel took effect.
 */
package com.renlario.minipos.pub;

public class CancelResult extends BaseMessage {

        public boolean cancelled;

}

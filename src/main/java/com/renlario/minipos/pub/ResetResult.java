/*
 * Result message for a reset; it carries no fields.
 */
package com.renlario.minipos.pub;

public class ResetResult extends BaseMessage {

        public ResetResult() {
        }

}

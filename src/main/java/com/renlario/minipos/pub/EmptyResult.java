/*
 * Result message that carries no fields.
 */
package com.renlario.minipos.pub;

public class EmptyResult extends BaseMessage {

        public EmptyResult() {
        }
}

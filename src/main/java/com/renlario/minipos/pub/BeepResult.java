package com.renlario.minipos.pub;

/**
 * Result of the beep command (261).
 */
public class BeepResult extends BaseMessage {
}

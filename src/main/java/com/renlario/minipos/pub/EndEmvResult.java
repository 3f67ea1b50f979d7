package com.renlario.minipos.pub;

/**
 * Result of ending the EMV flow (command 25).
 */
public class EndEmvResult extends BaseMessage {
}

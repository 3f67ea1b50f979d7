package com.renlario.minipos.pub;

/**
 * Result of the reboot command (264).
 */
public class RebootResult extends BaseMessage {
}

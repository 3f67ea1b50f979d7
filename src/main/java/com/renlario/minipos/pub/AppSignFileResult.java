package com.renlario.minipos.pub;

/**
 * Result of sending the application sign file (268).
 */
public class AppSignFileResult extends BaseMessage {
}

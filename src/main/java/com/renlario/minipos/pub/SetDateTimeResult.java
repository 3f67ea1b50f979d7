package com.renlario.minipos.pub;

/**
 * Result of setting the reader's clock (262).
 */
public class SetDateTimeResult extends BaseMessage {
}

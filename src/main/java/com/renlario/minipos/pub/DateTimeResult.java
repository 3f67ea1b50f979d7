/*
 * Single text field; it is null until filled, because the class sets no default.
 */
package com.renlario.minipos.pub;

/**
 * Reader's clock (263).
 */
public class DateTimeResult extends BaseMessage {
    public String datetime;
}

/*
 * Plain field holder: voltage and status are text, and level is a single raw byte.
 */
package com.renlario.minipos.pub;

/**
 * Battery of the reader (267).
 */
public class BatteryResult extends BaseMessage {
    public String voltage;
    public String status;
    public byte level;
}

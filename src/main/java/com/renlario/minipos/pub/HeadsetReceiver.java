/*
 * All four strings start empty rather than null, so callers can test their length without a null
 * check.
 */
package com.renlario.minipos.pub;

/**
 * Card data of an EMV flow as hex digits: PAN, track 2, expiry and PAN sequence number; empty until read.
 */
public class HeadsetReceiver extends BaseMessage {
    public String pan = "";
    public String track2 = "";
    public String expiryDate = "";
    public String panSerial = "";
}

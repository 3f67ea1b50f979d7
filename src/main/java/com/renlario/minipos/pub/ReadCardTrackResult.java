/*
 * A plain result holder; its fields stay null or zero until a reply fills them.
 */
package com.renlario.minipos.pub;

/**
 * Tracks read from a magnetic card (command 18): plain PAN, expiry (time, YYMM), service code and tracks 2 and 3.
 */
public class ReadCardTrackResult extends BaseMessage {
    public boolean success;
    public BluetoothCommEnum.PANMASK panMask;
    public String pan;
    public String time;
    public byte[] serviceCode = new byte[3];
    /**
     * These are signed bytes, so a length over 127 reads as negative unless it is masked with
     * 0xFF.
     */
    public byte track2Len;
    public byte track3Len;
    public String track2;
    public String track3;
}

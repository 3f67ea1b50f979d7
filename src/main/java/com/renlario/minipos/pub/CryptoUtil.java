/*
 * Holds the raw bytes with their length and a Vector of decoded items, which starts empty rather
 * than null.
 */
package com.renlario.minipos.pub;

import java.util.Vector;

/**
 * EMV data fetched with command 22: the raw TLV bytes and the decoded items.
 */
public class CryptoUtil extends BaseMessage {
    public int length;
    public byte[] data;
    public Vector<TlvItem> tlvs = new Vector<TlvItem>();
}

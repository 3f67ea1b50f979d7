/*
 * Both codes are text and stay null until a reply fills them.
 */
package com.renlario.minipos.pub;

/**
 * Merchant and terminal codes stored in the reader (260).
 */
public class MerchantCodesResult extends BaseMessage {
    public String mcode;
    public String tcode;
}

package com.renlario.minipos.pub;

/**
 * Result of storing the merchant and terminal codes (259).
 */
public class MerchantCodeSetResult extends BaseMessage {
}

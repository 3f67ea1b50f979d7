/*
 * Item with its tag fixed at 5F2A; the value starts empty and must be set as hex.
 */
package com.elvotro.protol.android;

/**
 * Transaction currency code, tag 5F2A ("0156" is CNY).
 */
public class CurrencyCode extends IcCardParams.Item {
    public CurrencyCode() {
        super("5F2A");
    }
}

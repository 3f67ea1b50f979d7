/*
 * Item with its tag fixed at 9A; the value is empty until the caller sets it.
 */
package com.elvotro.protol.android;

/**
 * Transaction date yyMMdd, tag 9A.
 */
public class TradeDate extends IcCardParams.Item {
    public TradeDate() {
        super("9A");
    }
}

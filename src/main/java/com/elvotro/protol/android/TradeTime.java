/*
 * Item with its tag fixed at 9F21; the value is empty until set.
 */
package com.elvotro.protol.android;

/**
 * Transaction time HHmmss, tag 9F21.
 */
public class TradeTime extends IcCardParams.Item {
    public TradeTime() {
        super("9F21");
    }
}

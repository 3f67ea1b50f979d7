/*
 * ONLINE_TRADE and OFFLINE_TRADE are single shared instances holding "00" and "01". Item values
 * stay mutable, so calling setValue on either changes it everywhere it is used. The public
 * constructor gives an empty value.
 */
package com.elvotro.protol.android;

/**
 * Transaction type: tag 9C of the card-read parameters (app), and the online/offline mode of a
 * contactless read (reader replies).
 */
public class TradeType extends IcCardParams.Item {
    public static final TradeType ONLINE_TRADE = new TradeType("00");
    public static final TradeType OFFLINE_TRADE = new TradeType("01");

    public TradeType() {
        super("9C");
    }

    private TradeType(String value) {
        this();
        setValue(value);
    }
}

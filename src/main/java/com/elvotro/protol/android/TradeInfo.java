/*
 * Each setter goes through set, so a repeated call replaces the item with that tag instead of
 * adding a second. The item keeps the position where its tag was first added.
 */
package com.elvotro.protol.android;

/**
 * Card-read parameters set item by item.
 */
public class TradeInfo extends IcCardParams {

    public void setTradeDate(TradeDate date) {
        set(date);
    }

    public void setTradeTime(TradeTime time) {
        set(time);
    }

    public void setCurrencyCode(CurrencyCode code) {
        set(code);
    }

    public void setTradeType(TradeType type) {
        set(type);
    }
}

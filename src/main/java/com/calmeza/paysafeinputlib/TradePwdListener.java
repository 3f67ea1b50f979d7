/*
 * Receives the six-digit password after the popup has been dismissed.
 */
package com.calmeza.paysafeinputlib;

public interface TradePwdListener {
    void callBaceTradePwd(String password);
}

package com.elvotro.protol.android;

/**
 * The trade time item under the name the app's parameter set uses.
 */
public class BleConnector extends TradeTime {
}

package com.elvotro.protol.android;

/**
 * The trade date item under the name the app's parameter set uses.
 */
public class WorkKeyResult extends TradeDate {
}

package com.elvotro.protol.android;

/**
 * The trade type item under the name the app's parameter set uses.
 */
public class ModeResult extends TradeType {
}

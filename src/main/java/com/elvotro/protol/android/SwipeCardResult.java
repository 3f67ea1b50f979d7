package com.elvotro.protol.android;

/**
 * The trade currency code item under the name the app's parameter set uses.
 */
public class SwipeCardResult extends CurrencyCode {
}

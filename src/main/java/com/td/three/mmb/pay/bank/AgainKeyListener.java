/*
 * Inherits the accepted characters and the input type unchanged, so both card fields take
 * identical input.
 */
package com.td.three.mmb.pay.bank;

import android.content.Context;

/**
 * Key listener of the field where the card number is typed a second time: the same keys as the
 * first field.
 */
class AgainKeyListener extends BankNumKeyListener {

    AgainKeyListener(Context context) {
        super(context);
    }
}

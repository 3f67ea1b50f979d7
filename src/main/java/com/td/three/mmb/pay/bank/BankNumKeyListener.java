/*
 * NumberKeyListener drops any typed character that is not in getAcceptedChars.
 */
package com.td.three.mmb.pay.bank;

import android.content.Context;
import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Key listener of the card number field: digits, and the blanks that group them.
 */
class BankNumKeyListener extends NumberKeyListener {
    final Context context;

    BankNumKeyListener(Context context) {
        this.context = context;
    }

    @Override
    protected char[] getAcceptedChars() {
        return new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' '};
    }

    @Override
    public int getInputType() {
        // Brings up the numeric keyboard, while the space stays accepted, so a grouped number such
        // as 6222 0200 can still be entered or pasted.
        return InputType.TYPE_CLASS_NUMBER;
    }
}

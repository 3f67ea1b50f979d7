/*
 * Routes keypad events for ShuffledKeyboardHelper. The cancel code reports the entered password,
 * and delete removes the last digit from the PwdEditLayout. Any other code is typed as a character
 * into the hidden EditText, where PwdTextWatcher picks it up. Only onKey and onText do anything;
 * the other callbacks are empty.
 */
package com.calmeza.paysafeinputlib;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.widget.Toast;

final class KeyboardActionHandler implements KeyboardView.OnKeyboardActionListener {

    @Override
    public final void onKey(int primaryCode, int[] keyCodes) {
        Editable editable = owner.editText.getText();
        int start = owner.editText.getSelectionStart();
        if (primaryCode == Keyboard.KEYCODE_CANCEL) {
            // The password string comes from PwdEditLayout's password field, which stays null
            // until a digit has been typed or deleted.
            if (owner.pwdLayout.getPasswordLength() <= 6) {
                String key = owner.pwdLayout.getPassword();
                owner.payResultListener.callBackPayCompletey(key);
            }
        } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
            // 回退键
            owner.pwdLayout.deleteLast();
        } else {
            // The code is inserted as one character at the cursor; for example, 55 becomes "7",
            // which the text watcher then moves into the password.
            editable.insert(start, Character.toString((char) primaryCode));
        }


    }

    @Override
    public final void onPress(int primaryCode) {
    }

    @Override
    public final void onRelease(int primaryCode) {
    }

    @Override
    public final void onText(CharSequence text) {
        Toast.makeText(owner.context, "返回", Toast.LENGTH_LONG).show();

    }

    @Override
    public final void swipeDown() {
    }

    @Override
    public final void swipeLeft() {
    }

    @Override
    public final void swipeRight() {
    }

    @Override
    public final void swipeUp() {
    }

    final ShuffledKeyboardHelper owner;

    KeyboardActionHandler(ShuffledKeyboardHelper owner) {
        this.owner = owner;

    }
}

/*
 * Keeps a card-number field grouped in blocks of four digits separated by spaces.
 * beforeTextChanged records the old length and the old space count. onTextChanged copies the new
 * text into the shared buffer and decides whether a pass is due. afterTextChanged strips the
 * spaces, reinserts them, writes the text back and moves the cursor. Each pass also clears the
 * activity's issuing-bank label, unless keepBankName is set.
 */
package com.td.three.mmb.pay.bank;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

/* Groups the bank card number into blocks of four digits while typing. */
class BankCardFormatWatcher implements TextWatcher {
    int previousLength;
    int currentLength;
    /**
     * Set in onTextChanged and cleared only after setText returns. While it is true, the nested
     * callbacks fired by setText see it and skip formatting, so the rewrite does not recurse.
     */
    boolean formatPending;
    int cursorPosition;
    int spaceCount;
    final BankInforActivity activity;
    private char[] chars;
    final EditText editText;
    private StringBuffer textBuffer;

    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        int i4 = 0;
        this.previousLength = charSequence.length();
        if (this.textBuffer.length() > 0) {
            this.textBuffer.delete(0, this.textBuffer.length());
        }
        this.spaceCount = 0;
        while (i4 < charSequence.length()) {
            if (charSequence.charAt(i4) == ' ') {
                this.spaceCount++;
            }
            i4++;
        }
    }

    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        boolean z;
        this.currentLength = charSequence.length();
        this.textBuffer.append(charSequence.toString());
        // A pass is due only when the length changed and is above three. During the nested call
        // from setText the !formatPending test turns the flag false, so the nested
        // afterTextChanged does nothing.
        if (this.currentLength != this.previousLength && this.currentLength > 3 && !this.formatPending) {
            z = true;
        } else {
            z = false;
        }
        this.formatPending = z;
    }

    public void afterTextChanged(Editable editable) {
        char[] cArr;
        if (this.formatPending) {
            this.cursorPosition = this.editText.getSelectionEnd();
            int i = 0;
            // The index advances only when no space was removed, so runs of adjacent spaces are
            // all dropped.
            while (i < this.textBuffer.length()) {
                if (this.textBuffer.charAt(i) == ' ') {
                    this.textBuffer.deleteCharAt(i);
                } else {
                    i++;
                }
            }
            i = 0;
            int i2 = 0;
            while (i2 < this.textBuffer.length()) {
                // The indices are checked against the growing buffer, and each insert shifts the
                // later digits: 1234567890 becomes 1234 5678 90. At most four spaces are added, so
                // everything after the sixteenth digit stays in one last group.
                if (i2 == 4 || i2 == 9 || i2 == 14 || i2 == 19) {
                    this.textBuffer.insert(i2, ' ');
                    i++;
                }
                i2++;
            }
            // The cursor moves only by spaces gained. Typing a fifth digit after 1234 leaves the
            // cursor at 5 and gives 1234 5, so the cursor moves to 6. When spaces are lost the
            // cursor stays put and is only clamped.
            if (i > this.spaceCount) {
                i2 = this.cursorPosition;
                this.cursorPosition = i2 + (i - this.spaceCount);
            }
            this.chars = new char[this.textBuffer.length()];
            StringBuffer stringBuffer = this.textBuffer;
            cArr = this.chars;
            stringBuffer.getChars(0, this.textBuffer.length(), cArr, 0);
            String text = this.textBuffer.toString();
            if (this.cursorPosition > text.length()) {
                this.cursorPosition = text.length();
            } else if (this.cursorPosition < 0) {
                this.cursorPosition = 0;
            }
            this.editText.setText(text);
            Selection.setSelection(this.editText.getText(), this.cursorPosition);
            this.formatPending = false;
            // The flag lets one formatting pass keep the shown bank name
            if (this.activity.keepBankName) {
                this.activity.keepBankName = false;
            } else {
                this.activity.issuingBankText.setText("");
            }
        }
    }

    BankCardFormatWatcher(final BankInforActivity bankInfoService, EditText str) {
        this.activity = bankInfoService;
        this.editText = str;
        this.previousLength = 0;
        this.currentLength = 0;
        this.formatPending = false;
        this.cursorPosition = 0;
        this.textBuffer = new StringBuffer();
        this.spaceCount = 0;
    }
}

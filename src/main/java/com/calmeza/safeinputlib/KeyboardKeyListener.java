/*
 * Applies key presses from a KeyboardView to the popup's edit text while keeping a parallel
 * inputBuffer that holds the real characters. This lets the field show a mask while the buffer
 * keeps the typed value. Both are edited at the field's selection start, so buffer and field stay
 * aligned index for index.
 */
package com.calmeza.safeinputlib;

import android.inputmethodservice.KeyboardView;
import android.text.Editable;

final class KeyboardKeyListener implements KeyboardView.OnKeyboardActionListener {
	final NumberKeyboardPopup host;

	KeyboardKeyListener(NumberKeyboardPopup host) {
		this.host = host;
	}

	public void onKey(int primaryCode, int[] keyCodes) {
		Editable editable = this.host.editText.getText();
		int start = this.host.editText.getSelectionStart();
		if (primaryCode == -44) {
			host.hideKeyboard();
		} else if (primaryCode == -5) {
			if (editable != null && editable.length() > 0) {
				if (this.host.inputBuffer != null && start > 0) {
					if (this.host.inputBuffer.length() > 0) {
						this.host.inputBuffer.delete(start - 1, start);
						editable.delete(start - 1, start);
					}
				}
			}
		} else {
			// An insert needs the cursor to lie within the buffer: a start of 3 with a 3-character
			// buffer appends. The key code is cast straight to a char.
			if (this.host.inputBuffer != null && start <= this.host.inputBuffer.length()) {
				this.host.inputBuffer.insert(start, Character.toString((char) primaryCode));
				// the field shows either the typed character or a mask
				if (this.host.showPlainText)
					editable.insert(start, Character.toString((char) primaryCode));
				else
					editable.insert(start, "*");
			}
		}
	}

	public void onPress(int primaryCode) {
	}

	public void onRelease(int primaryCode) {
	}

	public void onText(CharSequence text) {
	}

	public void swipeDown() {
	}

	public void swipeLeft() {
	}

	public void swipeRight() {
	}

	public void swipeUp() {
	}
}

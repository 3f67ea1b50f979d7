/*
 * Reuses the digit popup with the letters layout and keyboard, passed through the package
 * constructor, and then registers itself as the key listener. Shift rewrites the letter keys in
 * place, done calls hideKeyboard, and every other key goes to a KeyboardKeyListener built on this
 * popup. That listener therefore works on the same inputBuffer and field as it does for digits.
 */
package com.calmeza.safeinputlib;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;

/**
 * Letters and digits keyboard. It shows and keeps the secret like the digit keyboard; shift and
 * done are handled here, every other key by KeyboardKeyListener.
 */
public class LettersKeyboardPopup extends NumberKeyboardPopup implements KeyboardView.OnKeyboardActionListener {
	/**
	 * The field initializer runs after super returns and before the constructor body, so the
	 * listener exists when this popup is registered.
	 */
	private final KeyboardKeyListener keyListener = new KeyboardKeyListener(this);
	private boolean capitals = false;

	public LettersKeyboardPopup(Activity activity, IJMInputEditText editText, String inputValue, boolean showPlainText) {
		super(activity, editText, inputValue, showPlainText, "safe_keyboard", "skb_qwerty");
		keyboardView.setOnKeyboardActionListener(this);
	}

	/**
	 * true starts with capital letters.
	 */
	public void setLettersOption(boolean capitals) {
		// Shifts only when the requested state differs, so repeated calls with the same value
		// never toggle back.
		if (capitals != this.capitals)
			shift();
	}

	// switches the letter keys between small and capital letters, labels and codes alike
	private void shift() {
		capitals = !capitals;
		for (Keyboard.Key key : keyboardView.getKeyboard().getKeys()) {
			// Only keys with a positive code and a letter label change. Keyboard's special keys
			// such as KEYCODE_SHIFT (-1) and KEYCODE_DONE (-4) are negative, and digits fail the
			// letter check.
			if (key.codes[0] > 0 && key.label != null && InputCharChecks.isLetter(key.label.toString())) {
				String label = capitals ? key.label.toString().toUpperCase() : key.label.toString().toLowerCase();
				key.label = label;
				// The code follows the label, so a key labelled "A" then sends 65 rather than 97.
				key.codes[0] = label.charAt(0);
			}
		}
		keyboardView.invalidateAllKeys();
	}

	public void onKey(int primaryCode, int[] keyCodes) {
		if (primaryCode == Keyboard.KEYCODE_SHIFT) {
			shift();
		} else if (primaryCode == Keyboard.KEYCODE_DONE) {
			hideKeyboard();
		} else {
			keyListener.onKey(primaryCode, keyCodes);
		}
	}

	/**
	 * These callbacks are required by OnKeyboardActionListener and do nothing here.
	 */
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

/*
 * Keeps a password field away from the system keyboard and sends its clicks, focus changes and key
 * events to listener classes, which open one of two popups. When a popup is attached (numberPopup
 * or lettersPopup is non-null), that popup's buffer holds the secret; otherwise inputValue does.
 * getKeyboardText and invokePopUp pick the popup by keyboardType, which the constructor fixes once
 * from the declared input type. setKeyboardPwdShow copies the plain-text flag into both popups and
 * rewrites the field from the secret.
 */
package com.calmeza.safeinputlib;

import android.content.Context;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Password field typed through its own popup keyboard. The popup keeps the typed secret; the field
 * itself only shows a mask character per key, or the plain text once setKeyboardPwdShow(true).
 * The keyboard follows android:inputType: a number class (e.g. numberPassword) opens the digit
 * keyboard, anything else the letters and digits keyboard.
 */
public class IJMInputEditText extends EditText {
	Context context;
	int keyboardType;
	/**
	 * Only one of the two popups is ever consulted, the one matching keyboardType.
	 */
	NumberKeyboardPopup numberPopup;
	LettersKeyboardPopup lettersPopup;
	// the secret while no popup holds it
	String inputValue = "";
	boolean showPlainText = false;
	// focus alone opens the keyboard, so the first tap on the field opens it too
	boolean showOnFocus = true;
	// digit keys in random order
	boolean popupOption = false;
	// pixels kept between the field and the keyboard when the screen is moved up
	int popupLimit = 0;
	// move the screen up when the keyboard would cover the field
	boolean popupFlag = true;
	// letters start in capitals
	boolean lettersOption = false;

	public IJMInputEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// TYPE_MASK_CLASS keeps only the class bits, so numberPassword, which is the number class
		// plus a password variation, still selects the digit keyboard.
		if ((getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) {
			keyboardType = SKBConstant.NUM_KEYBOARD;
			// a number field's digit filter would drop the mask character
			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else {
			keyboardType = SKBConstant.LETTERS_KEYBOARD;
		}
		// the system keyboard never opens for this field
		setShowSoftInputOnFocus(false);
		// no copy or paste of the mask
		setLongClickable(false);
		setOnClickListener(new InputClickListener(this));
		setOnFocusChangeListener(new InputFocusListener(this));
		setOnKeyListener(new InputKeyListener(this));
	}

	/**
	 * The typed secret, not the mask the field shows.
	 */
	public String getKeyboardText() {
		// lettersPopup fits this variable because LettersKeyboardPopup extends
		// NumberKeyboardPopup.
		NumberKeyboardPopup popup = keyboardType == SKBConstant.NUM_KEYBOARD ? numberPopup : lettersPopup;
		return popup != null ? popup.getInputValue() : inputValue;
	}

	/**
	 * true shows the secret in the field, false a mask.
	 */
	public void setKeyboardPwdShow(boolean show) {
		// The secret comes from the popup buffer or inputValue, never from the field's text, which
		// may hold only the mask.
		String secret = getKeyboardText();
		showPlainText = show;
		if (numberPopup != null)
			numberPopup.showPlainText = show;
		if (lettersPopup != null)
			lettersPopup.showPlainText = show;
		if (show) {
			setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			setText(secret);
		} else {
			setTransformationMethod(PasswordTransformationMethod.getInstance());
			// Every character becomes one '*', so the mask keeps the secret's length: "a1b" shows
			// as "***".
			setText(secret.replaceAll(".", "*"));
		}
		// Puts the cursor after the last character of the new text.
		setSelection(getText().length());
	}

	void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}

	/**
	 * true opens the keyboard as a tap does; false closes this field's keyboard, keeping its value.
	 */
	void invokePopUp(boolean show) {
		if (show) {
			// performClick runs the InputClickListener set in the constructor, so opening from
			// code takes the same path as a tap.
			performClick();
			return;
		}
		NumberKeyboardPopup popup = keyboardType == SKBConstant.NUM_KEYBOARD ? numberPopup : lettersPopup;
		if (popup != null && popup.isShowing()) {
			// Copies the buffer to inputValue, the value getKeyboardText falls back to when no
			// popup is attached.
			inputValue = popup.getInputValue();
			popup.dismiss();
		}
	}
}

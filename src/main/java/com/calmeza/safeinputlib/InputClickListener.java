/*
 * Opens the custom keyboard popup when the edit text is clicked. The popup's type comes from the
 * edit text's keyboardType, and any value other than NUM_KEYBOARD takes the letters path. A new
 * popup is built from the edit text's shared fields (inputValue, showPlainText and the popup
 * options), and the text is set masked or plain. The popup is then shown and the cursor moved to
 * the end.
 */
package com.calmeza.safeinputlib;

import android.app.Activity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;

/**
 * 输入框-单击-事件
 */
final class InputClickListener implements View.OnClickListener {
	final IJMInputEditText editText;

	InputClickListener(IJMInputEditText editText) {
		this.editText = editText;
	}

	@Override
	public final void onClick(View v) {
		// Runs on every click, before the check for an already open popup.
		editText.hideSoftInput();
		if (editText.keyboardType == SKBConstant.NUM_KEYBOARD) {
			// A popup that is still showing is left as it is, so repeated clicks do not stack new
			// popups.
			if (editText.numberPopup == null || !editText.numberPopup.isShowing()) {
				editText.numberPopup = new NumberKeyboardPopup((Activity) editText.context, editText, editText.inputValue, editText.showPlainText);
				if (editText.showPlainText) {
					editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				editText.numberPopup.setPopupOption(editText.popupOption);
				editText.numberPopup.setPopupLimit(editText.popupLimit);
				editText.numberPopup.setPopupFlag(editText.popupFlag);
				editText.numberPopup.show();
				editText.setSelection(editText.getText().length());
			}
		} else {
			if (editText.lettersPopup == null || !editText.lettersPopup.isShowing()) {
				// Only the letters popup receives lettersOption, and it receives it before the
				// masking and popup options are applied.
				editText.lettersPopup = new LettersKeyboardPopup((Activity) editText.context, editText, editText.inputValue, editText.showPlainText);
				editText.lettersPopup.setLettersOption(editText.lettersOption);
				if (editText.showPlainText) {
					editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				editText.lettersPopup.setPopupOption(editText.popupOption);
				editText.lettersPopup.setPopupLimit(editText.popupLimit);
				editText.lettersPopup.setPopupFlag(editText.popupFlag);
				editText.lettersPopup.show();
				// Placed after show so the cursor sits after the last character of the current
				// text.
				editText.setSelection(editText.getText().length());
			}
		}
	}

}

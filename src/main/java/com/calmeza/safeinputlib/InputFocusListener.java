/*
 * Opens or closes the custom keyboard popup as the edit text gains or loses focus. On gaining
 * focus with showOnFocus set, it calls invokePopUp(false) and, unless a popup of the current type
 * is already showing, builds, configures and shows a new one as the click listener does. On losing
 * focus it copies the popup's value into editText.inputValue before dismissing. That stored value
 * is what the next popup is created with.
 */
package com.calmeza.safeinputlib;

import android.app.Activity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;

/**
 * 输入框-焦点-事件
 */
final class InputFocusListener implements View.OnFocusChangeListener {
	final IJMInputEditText editText;

	InputFocusListener(IJMInputEditText editText) {
		this.editText = editText;
	}

	@Override
	public final void onFocusChange(View v, boolean hasFocus) {
		editText.hideSoftInput();
		if (editText.keyboardType == SKBConstant.NUM_KEYBOARD) {
			// With showOnFocus false, gaining focus opens nothing, but losing focus still closes
			// an existing popup.
			if (hasFocus && editText.showOnFocus) {
				// Called before the showing check, so it runs even when a popup is already open.
				editText.invokePopUp(false);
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
			} else if (!hasFocus && editText.numberPopup != null) {
				// The value is read before dismiss, so text typed in the popup survives into the
				// next popup.
				editText.inputValue = editText.numberPopup.getInputValue();
				editText.numberPopup.dismiss();
			}
		} else {
			if (hasFocus && editText.showOnFocus) {
				editText.invokePopUp(false);
				if ((editText.lettersPopup == null) || (editText.lettersPopup != null && !editText.lettersPopup.isShowing())) {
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
					editText.setSelection(editText.getText().length());
				}
			} else if (!hasFocus && editText.lettersPopup != null) {
				// Runs whenever a letters popup object exists, including one that has already been
				// dismissed.
				editText.inputValue = editText.lettersPopup.getInputValue();
				editText.lettersPopup.dismiss();
			}
		}
	}

}

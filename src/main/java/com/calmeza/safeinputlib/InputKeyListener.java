/*
 * Intercepts the back key while a popup of the current keyboard type is showing. It dismisses the
 * popup, copies its value into editText.inputValue, and consumes the event.
 */
package com.calmeza.safeinputlib;

import android.view.KeyEvent;
import android.view.View;

/**
 * 输入框-按键-事件
 */
final class InputKeyListener implements View.OnKeyListener {
	final IJMInputEditText editText;

	InputKeyListener(IJMInputEditText editText) {
		this.editText = editText;
	}

	@Override
	public final boolean onKey(View view, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (editText.keyboardType == SKBConstant.NUM_KEYBOARD) {
				if (editText.numberPopup != null && editText.numberPopup.isShowing()) {
					editText.numberPopup.dismiss();
					// Here the value is read after dismiss, the reverse of the focus listener's
					// order.
					editText.inputValue = editText.numberPopup.getInputValue();
					return true;
				}
			} else {
				if (editText.lettersPopup != null && editText.lettersPopup.isShowing()) {
					editText.lettersPopup.dismiss();
					editText.inputValue = editText.lettersPopup.getInputValue();
					return true;
				}
			}
		}
		// Other keys, and back with no popup showing, fall through to default handling.
		return false;
	}

}

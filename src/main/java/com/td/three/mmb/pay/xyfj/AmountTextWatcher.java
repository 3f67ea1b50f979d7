/*
 * Keeps XYFJActivity's read-only display field in step with its amount field, adding " 元" after
 * the amount.
 */
package com.td.three.mmb.pay.xyfj;

import android.text.Editable;
import android.text.TextWatcher;

class AmountTextWatcher implements TextWatcher {
	final XYFJActivity activity;
	AmountTextWatcher(final XYFJActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// When a change starts at offset 0 and inserts nothing, the display is emptied; onPause's
		// delete from 0 to the cursor is one such change.
		if (count + start != 0) {
			activity.showAmountEdit.setText(activity.amountEdit.getText() + " 元");
		} else {
			activity.showAmountEdit.setText("");
		}
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
	@Override
	public void afterTextChanged(Editable s) {}
}

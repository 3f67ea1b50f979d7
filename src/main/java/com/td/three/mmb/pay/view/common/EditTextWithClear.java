package com.td.three.mmb.pay.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** An input field; a long press clears it. */
public class EditTextWithClear extends EditText {

	public EditTextWithClear(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnLongClickListener(v -> {
			setText("");
			return true;
		});
	}
}

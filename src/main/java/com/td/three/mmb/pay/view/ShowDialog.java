/*
 * A Dialog built on the loading_dialog layout; setText replaces its single line of text.
 */
package com.td.three.mmb.pay.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.xyf.app.ts.pay.R;

/**
 * Loading dialog: a spinner with a line of text.
 */
public class ShowDialog extends Dialog {
	private final TextView textView;

	public ShowDialog(Context context) {
		super(context);
		setContentView(R.layout.loading_dialog);
		textView = (TextView) findViewById(R.id.loading_text);
	}

	public void setText(String text) {
		textView.setText(text);
	}
}

package com.td.three.mmb.pay.view.common;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.xyf.app.ts.pay.R;

/**
 * Loading dialog with a line of text.
 */
public class MyDialog extends Dialog {
	private final TextView textView;

	public MyDialog(Context context) {
		super(context);
		setContentView(R.layout.loading_dialog);
		textView = (TextView) findViewById(R.id.loading_text);
		textView.setText("正在加载...");
	}

	public void setText(String text) {
		textView.setText(text);
	}
}

/*
 * Adds nothing to ShowDialog; the constructor only passes the context through.
 */
package com.td.three.mmb.pay.view.common;

import android.content.Context;

import com.td.three.mmb.pay.view.ShowDialog;

/**
 * The loading dialog (spinner and a line of text) under the name the web handlers and MainFragment
 * use.
 */
public class MyDialog extends ShowDialog {
	public MyDialog(Context context) {
		super(context);
	}
}

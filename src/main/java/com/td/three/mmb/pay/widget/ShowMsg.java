/*
 * Holds a single shared instance, though showMsg is static and shows a long toast on the given
 * context without it.
 */
package com.td.three.mmb.pay.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a server message to the user.
 */
public class ShowMsg {
	private static final ShowMsg instance = new ShowMsg();

	public static ShowMsg getInstance() {
		return instance;
	}

	public static void showMsg(String msg, Context context) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
}

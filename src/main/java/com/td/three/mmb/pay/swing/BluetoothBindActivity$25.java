/*
 * Dialog button listener that cancels the dialog and then finishes the activity, whatever the
 * value of which.
 */
package com.td.three.mmb.pay.swing;

import android.content.DialogInterface;

class BluetoothBindActivity$25
implements DialogInterface.OnClickListener {
	final BluetoothBindActivity activity;

	BluetoothBindActivity$25(BluetoothBindActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		this.activity.finish();
	}
}

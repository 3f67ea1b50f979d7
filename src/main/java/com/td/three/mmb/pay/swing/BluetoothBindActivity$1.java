/*
 * Stops the activity's reader device search when the view this listener is attached to is clicked.
 */
package com.td.three.mmb.pay.swing;

import android.view.View;

class BluetoothBindActivity$1 implements View.OnClickListener {
	BluetoothBindActivity$1(BluetoothBindActivity context) {
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		context.reader.stopSearchDev();
	}

	final BluetoothBindActivity context;
}

/*
 * Confirm handler for the work-key failure dialog built by $22$2: it animates the dialog away,
 * then finishes the activity reached through parent.parent.activity.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class BluetoothBindActivity$22$2$1
implements SweetAlertDialog.OnSweetClickListener {
	final BluetoothBindActivity$22$2 parent;

	BluetoothBindActivity$22$2$1(BluetoothBindActivity$22$2 parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(SweetAlertDialog dialog) {
		dialog.dismissWithAnimation();
		this.parent.parent.activity.finish();
	}
}

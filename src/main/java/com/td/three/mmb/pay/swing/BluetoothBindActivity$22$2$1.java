package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class BluetoothBindActivity$22$2$1
implements SweetAlertDialog.OnSweetClickListener {
	final BluetoothBindActivity$22$2 parent;

	BluetoothBindActivity$22$2$1(BluetoothBindActivity$22$2 paramParent) {
		this.parent = paramParent;
	}

	@Override
	public void onClick(SweetAlertDialog paramSweetAlertDialog) {
		paramSweetAlertDialog.dismissWithAnimation();
		this.parent.parent.activity.finish();
	}
}

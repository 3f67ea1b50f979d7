/*
 * On a dialog button press, clears isTag, dismisses the dialog and finishes the activity, in that
 * order.
 */
package com.td.three.mmb.pay.swing;

import android.content.DialogInterface;

class SwingLDCardActivity$25$1 implements DialogInterface.OnClickListener {
	
	SwingLDCardActivity$25$1(SwingLDCardActivity$25 parent) {
		super();
		this.parent = parent;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.parent.activity.isTag= false;
		dialog.dismiss();
		this.parent.activity.finish();
	}
	final SwingLDCardActivity$25 parent;
}

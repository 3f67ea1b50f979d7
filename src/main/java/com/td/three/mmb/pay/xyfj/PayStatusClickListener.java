/*
 * Keeps the order number it was given when the dialog was built; a tap closes the dialog and hands
 * that number to XYFJActivity's queryOrder.
 */
package com.td.three.mmb.pay.xyfj;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * "支付状态": asks the server for the order's state.
 */
class PayStatusClickListener implements SweetAlertDialog.OnSweetClickListener {
	final XYFJActivity activity;
	final String orderNo;

	PayStatusClickListener(XYFJActivity activity, String orderNo) {
		this.activity = activity;
		this.orderNo = orderNo;
	}

	@Override
	public void onClick(SweetAlertDialog sweetAlertDialog) {
		sweetAlertDialog.dismissWithAnimation();
		activity.queryOrder(orderNo);
	}
}

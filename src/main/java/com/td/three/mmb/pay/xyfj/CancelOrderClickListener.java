/*
 * Keeps the order number it was given when the dialog was built; a tap closes the dialog and asks
 * XYFJActivity to cancel that order.
 */
package com.td.three.mmb.pay.xyfj;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * "撤销交易": cancels the waiting order.
 */
class CancelOrderClickListener implements SweetAlertDialog.OnSweetClickListener {
	final XYFJActivity activity;
	final String orderNo;

	CancelOrderClickListener(XYFJActivity activity, String orderNo) {
		this.activity = activity;
		this.orderNo = orderNo;
	}

	@Override
	public void onClick(SweetAlertDialog sweetAlertDialog) {
		sweetAlertDialog.dismissWithAnimation();
		activity.cancelOrder(orderNo);
	}
}

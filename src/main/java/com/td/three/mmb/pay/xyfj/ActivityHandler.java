/*
 * Runs on the looper of the thread that built the handler and turns XYFJActivity's messages into
 * screen work: setting up the reader, picking the dialog for a QR order's reply, or handing
 * receipt data to a print thread.
 */
package com.td.three.mmb.pay.xyfj;

import android.os.Handler;
import android.os.Message;

import com.td.three.mmb.pay.config.PayConstants;

import java.util.Map;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * XYFJActivity's messages: 0 the terminal info has come (the TY printer is set up), 1 a QR
 * order's state (000000 paid, 111111 failed, 222222 waiting), 2 the receipt data to print.
 */
class ActivityHandler extends Handler {
	final XYFJActivity activity;
	final PrintService printService = new PrintService();

	ActivityHandler(XYFJActivity activity) {
		this.activity = activity;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 0:
			activity.initDevice();
			break;
		case 1:
			String rspCod = msg.getData().getString("RspCod");
			String rspMsg = msg.getData().getString("RspMsg");
			String orderNo = msg.getData().getString("Order_No");
			// A null order number also passes this check, since only the empty string is excluded.
			if ("222222".equals(rspCod) && !"".equals(orderNo)) {
				activity.showPayStatusDialog(rspMsg, orderNo);
			} else if ("000000".equals(rspCod)) {
				String btText = "退  出";
				int bussType = 2;
				// Any other terminal gets a success button reading "退  出" with business type 2;
				// only this pair offers printing, with type 1.
				if (PayConstants.terminalType.equals("05") && PayConstants.terminalPhoneType.equals("01")) {
					btText = "打  印";
					bussType = 1;
				}
				activity.showChoiceDialog(rspMsg, orderNo, bussType, btText);
			} else {
				activity.showMessage("提示", rspMsg, SweetAlertDialog.ERROR_TYPE, false);
			}
			break;
		case 2:
			final Map<String, Object> maps = (Map<String, Object>) msg.obj;
			// The dialog closes before printing starts, and each print runs on a new thread so a
			// slow printer does not hold up the handler's thread.
			activity.progressDialog.cancel();
			new Thread() {
				@Override
				public void run() {
					printService.printData(maps, activity.deviceApi);
				}
			}.start();
			break;
		}
	}
}

/*
 * Turns results sent to FKMActivity as Message what codes into activity state, dialogs and
 * follow-up actions. Codes 0 and 1 carry a Bundle whose PayType, RspCod and RspMsg are copied onto
 * the activity before branching. Codes 2 and 111 carry a map in msg.obj. Code 222 only asks the
 * activity to reconnect its device. The handler also holds a PrintService and passes itself to
 * PrintDataTask, so receipt printing runs on its own thread.
 */
package com.td.three.mmb.pay.xyfj;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.utils.StringUtils;

import java.util.Map;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class PayResultHandler extends Handler {
	final FKMActivity activity;
	final PrintService printService = new PrintService();
	PayResultHandler(final FKMActivity activity) {
		this.activity = activity;
	}
	@SuppressWarnings("unchecked")
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
			case 0:
				activity.payType = msg.getData().getString("PayType");
				activity.rspCod = msg.getData().getString("RspCod");
				activity.rspMsg = msg.getData().getString("RspMsg");
				String codeImg2 = msg.getData().getString("CODE");
				// Only response code 000000 goes on to pollOrder with the CODE value; any other
				// code shows RspMsg as an error.
				if(activity.rspCod.equals("000000")) {
					activity.progressDialog.setMessage("开始生成二维码...");
					activity.pollOrder(codeImg2);
				} else {
					activity.showMessage("提示", activity.rspMsg, SweetAlertDialog.ERROR_TYPE, false);
				}
				break;
			case 1:
				String orderNo2="";
				activity.payType = msg.getData().getString("PayType");
				activity.rspCod = msg.getData().getString("RspCod");
				activity.rspMsg = msg.getData().getString("RspMsg");
				// Order_No is read only for PayType 0, so for other types orderNo2 stays empty and
				// the 222222 branch cannot be taken.
				if(activity.payType.equals("0")) {
					orderNo2 = msg.getData().getString("Order_No");
				}
				if(activity.rspCod.equals("222222") && !"".equals(orderNo2)) {
					activity.showPayStatusDialog(activity.rspMsg, orderNo2);
				} else if (activity.rspCod.equals("000000")) {// 000000 成功 111111 失败
					String btText = "退  出";
					int bussType = 2;
					// The print button, with business type 1, is offered only for PayType 0 on
					// terminal type 05 with phone type 01; otherwise the button exits, with type
					// 2.
					if(activity.payType.equals("0") && PayConstants.terminalType.equals("05")
							&& PayConstants.terminalPhoneType.equals("01")) {
						btText = "打  印";
						bussType = 1;
					}
					activity.showChoiceDialog(activity.rspMsg, orderNo2, bussType, btText);
				} else if(activity.rspCod.equals("111111")) {
					activity.showMessage("提示", activity.rspMsg, SweetAlertDialog.ERROR_TYPE, false);
				}
				break;
			case 2:
				try {
					Map<String, Object> maps = (Map<String, Object>) msg.obj;
					String RSPMSG = StringUtils.toString(maps.get("RSPMSG"),
							"");
					activity.progressDialog.setMessage(RSPMSG);
					activity.progressDialog.cancel();
					new Thread(new PrintDataTask(this, maps)).start();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 111:
				Map<String, Object> maps2 = (Map<String, Object>) msg.obj;
				new AlertDialog.Builder(activity.context)
						.setMessage(maps2.toString())
						.setPositiveButton("确定",	new DialogDismissListener(this))
						.setCancelable(false).create().show();
				break;
			case 222:
				activity.connectDevice();
				break;
		}
	}
}

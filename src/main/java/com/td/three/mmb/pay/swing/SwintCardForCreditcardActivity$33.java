/*
 * Handler that updates the progress dialog text for reader states 4, 5, 6 and 8, and restarts card
 * waiting on 7. It warns of a device mismatch on 9 and 10, and on 16 turns the entered password
 * into a PIN block before calling cashIn. Message numbers not listed are ignored.
 */
package com.td.three.mmb.pay.swing;

import android.os.Handler;
import android.os.Message;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.renlario.minipos.pub.BluetoothCommEnum;
import com.renlario.minipos.pub.PosCommands;

/**
 * @Describe 收刷卡界面
 * 
 */
 class SwintCardForCreditcardActivity$33 extends Handler {

	final SwintCardForCreditcardActivity activity;

	SwintCardForCreditcardActivity$33(SwintCardForCreditcardActivity swintcardforcreditcardactivity) {
		super();
		activity = swintcardforcreditcardactivity;
	}

	public void handleMessage(Message msg) {
		
		switch (msg.what) {

		case 4:// 读取磁条卡
			activity.progressDialog.setMessage("正在读取磁条卡信息");
			break;

		case 5:
			activity.progressDialog.setMessage("请用刷卡器刷卡/插卡");
			break;

		case 6:// 读取IC卡
			activity.progressDialog.setMessage("正在读取IC卡信息");
			break;

		case 7:
			activity.waitingcard();
			break;

		case 8:
			activity.progressDialog.setMessage("请输入密码，然后按确认键");
			break;

		// Case 10 falls through into case 9, so it first dismisses a visible progress dialog and
		// then shows the same mismatch warning.
		case 10:
			if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
				activity.progressDialog.dismiss();
			}
			// 继续提示设备不符
		case 9:
			new SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE)
					.setTitleText("连接的设备和绑定的设备不符，请重新选择设备")
					.setConfirmClickListener(new SwintCardForCreditcardActivity$33$1(this))
					.setConfirmText("重新选择")
					.setCancelClickListener(new SwintCardForCreditcardActivity$33$2(this))
					.show();
			break;

		case 16:// 密码输入完毕，计算pin
		{
			byte[] passbuf = activity.passWord.getBytes();
			byte[] acnobuf = activity.acNo.getBytes();
			activity.getResult = PosCommands.encryptPin(activity, passbuf,
					passbuf.length, acnobuf, acnobuf.length);
			// Only a NOERROR result continues. The first 8 bytes of pinBlock become 16 lowercase
			// hex digits, e.g. bytes 0x0A and 0xFF give "0aff", and that string becomes pwdData.
			if (activity.getResult.commResult.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR)) {
				String pin = new String();
				for (int i = 0; i < 8; i++) {
					pin += String.format("%02x", activity.getResult.pinBlock[i]);
				}
				activity.pwdData = pin;
				activity.cashIn();
			}
		}
			break;

		default:

			break;
		}
	}

}

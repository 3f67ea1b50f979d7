/*
 * Card-read callback that $23 passes to the device controller. Each result first stores card data
 * on the activity (emvTransInfo or swipRslts) and then sends a numbered message to newlandHandler
 * ($19), so processing goes on in the handler. The numbers are 2 for IC online requests, 3 for
 * swipes, 6 for contactless reads, and 7 with a text for a cancel or a read failure. Progress-text
 * changes are posted separately through runOnUiThread.
 */
package com.td.three.mmb.pay.swing;

import android.os.Bundle;
import android.os.Message;

import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.td.three.mmb.pay.device.newland.CardReadCallback;

import java.math.BigDecimal;

// 这个是最终在交易时调用监听事件的类

class SwintCardForCreditcardActivity$23$1 implements CardReadCallback {
	// 引用内部调用的上一级类，即SwintCardForCreditcardActivity$23
	SwintCardForCreditcardActivity$23 parent;

	SwintCardForCreditcardActivity$23$1(SwintCardForCreditcardActivity$23 parent) {
		this.parent = parent;
	}

	// 处理ic卡
	public void onQpbocFinished(EmvTransInfo emvTransInfo) {
		// 将IC信息赋给成员变量
		parent.activity.emvTransInfo = emvTransInfo;

		// 这里又用到了sendEmptyMessage，和handleMessage对应
		parent.activity.newlandHandler.sendEmptyMessage(6);
		parent.activity.runOnUiThread(new SwintCardForCreditcardActivity$23$1$3(this));
	}

	public void onSwipMagneticCard(SwipResult swipResult, BigDecimal amt, int swipFlag) {
		parent.activity.swipRslts = swipResult;
		// 发送刷卡事件，由handler的handleMessage处理
		Message msg = Message.obtain();
		// The SwipResult travels through the shared field, while the amount and swipFlag go in the
		// bundle because handler case 3 reads them from message data.
		msg.what = 3;
		Bundle bundle = new Bundle();
		// The activity's amount string is sent, not the amt argument. The handler parses it and
		// passes it to getNewLandMagneticCardInfo.
		bundle.putString("amt", parent.activity.amount);
		bundle.putInt("swipFlag", swipFlag);
		msg.setData(bundle);
		parent.activity.newlandHandler.sendMessage(msg);
		parent.activity.runOnUiThread(new SwintCardForCreditcardActivity$23$1$2(this));

	}

	// 取消交易时触发的事件
	public void onOpenCardreaderCanceled() {
		Message msg = Message.obtain();
		msg.what = 7;
		Bundle bundle = new Bundle();
		bundle.putString("meassage", "用户撤销交易操作");
		msg.setData(bundle);
		parent.activity.newlandHandler.sendMessage(msg);
	}

	// IC卡读卡失败的情况下触发事件
	public void onFallback(EmvTransInfo emvTransInfo) {
		// The dialog is dismissed directly here, and handler case 7 then shows the error text.
		parent.activity.progressDialog.dismiss();
		Message msg = Message.obtain();
		msg.what = 7;
		Bundle bundle = new Bundle();
		bundle.putString("meassage", "读取IC卡错误，请重新操作！");
		msg.setData(bundle);
		parent.activity.newlandHandler.sendMessage(msg);

	}

	public void onEmvFinished(boolean flag, EmvTransInfo emvTransInfo) throws Exception {
		emvTransInfo.getCardSequenceNumber();
		// A false flag counts as a failed IC read and is reported through onFallback. A true flag
		// submits directly with cashIn, and the sequence number read above is discarded.
		if (!flag) {
			onFallback(emvTransInfo);
			return;
		}
		parent.activity.cashIn();
	}

	public void onError(EmvTransController emvtranscontroller, Exception e) {
		// Any controller error only closes the screen, and no message is shown.
		parent.activity.finish();
	}

	public void onRequestOnline(EmvTransController controller, EmvTransInfo emvTransInfo) {
		parent.activity.emvTransInfo = emvTransInfo;
		// Handler case 2 either returns the card number or reads the IC card details, depending on
		// getCardNoFlag.
		parent.activity.newlandHandler.sendEmptyMessage(2);
		parent.activity.runOnUiThread(new SwintCardForCreditcardActivity$23$1$1(this));
	}

	/* 三个空的方法 */
	public void onRequestSelectApplication(EmvTransController controller, EmvTransInfo emvTransInfo) throws Exception {
	}

	public void onRequestPinEntry(EmvTransController controller, EmvTransInfo emvTransInfo) throws Exception {
	}

	public void onRequestTransferConfirm(EmvTransController controller, EmvTransInfo emvTransInfo) throws Exception {
	}
}

/*
 * Receives the card reader's callbacks for a read started by $23 and turns them into activity
 * state plus handler messages. A magnetic swipe stores swipRslts and sends message 3 with the
 * amount and swipFlag. An online request stores emvTransInfo and sends 2, and a contactless finish
 * stores it and sends 6. Cancel and IC fallback send message 7 with text to show. Each data
 * callback stores its result before sending, because the handler reads the activity fields rather
 * than the message.
 */
package com.td.three.mmb.pay.swing;

import android.os.Bundle;
import android.os.Message;

import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.td.three.mmb.pay.device.newland.CardReadCallback;

import java.math.BigDecimal;

class SwingLDCardActivity$23$1 implements CardReadCallback {
	
	SwingLDCardActivity$23$1(SwingLDCardActivity$23 parent) {
		super();
		this.parent = parent;
	}
	
	@Override
	public void onOpenCardreaderCanceled() {
		// Message 7 carries its text under the key "meassage", which case 7 of the handler reads.
		Message msg = Message.obtain();
		msg.what= 7;
		Bundle bundle = new Bundle();
		bundle.putString("meassage", "用户撤销交易操作");
		msg.setData(bundle);
		this.parent.activity.newlandHandler.sendMessage(msg);
	}
	
	@Override
	public void onError(EmvTransController controller, Exception e) {
		// Errors end the activity directly, without showing a message.
		this.parent.activity.finish();
	}
	
	@Override
	public void onFallback(EmvTransInfo info) {
		// The dialog is dismissed here, because case 7 of the handler only shows the text.
		this.parent.activity.progressDialog.dismiss();
		Message msg = Message.obtain();
		msg.what= 7;
		Bundle bundle = new Bundle();
		bundle.putString("meassage", "读取IC卡错误，请重新操作！");
		msg.setData(bundle);
		this.parent.activity.newlandHandler.sendMessage(msg);
	}
	
	@Override
	public void onEmvFinished(boolean success, EmvTransInfo info) throws Exception {
		info.getCardSequenceNumber();
		if (!success) {
			// A failed EMV process is not submitted; it is shown as a fallback is.
			onFallback(info);
			return;
		}
		// A successful EMV finish calls cashIn directly rather than going through the handler.
		this.parent.activity.cashIn();
	}
	
	@Override
	public void onQpbocFinished(EmvTransInfo info) {
		this.parent.activity.emvTransInfo= info;
		this.parent.activity.newlandHandler.sendEmptyMessage(6);
		this.parent.activity.runOnUiThread(new SwingLDCardActivity$23$1$3(this));
	}
	
	@Override
	public void onRequestOnline(EmvTransController controller, EmvTransInfo info) {
		this.parent.activity.emvTransInfo= info;
		this.parent.activity.newlandHandler.sendEmptyMessage(2);
		this.parent.activity.runOnUiThread(new SwingLDCardActivity$23$1$1(this));
	}
	
	@Override
	public void onRequestPinEntry(EmvTransController controller, EmvTransInfo info) throws Exception {
	
	
	}
	
	@Override
	public void onRequestSelectApplication(EmvTransController controller, EmvTransInfo info) throws Exception {
	
	}
	
	@Override
	public void onRequestTransferConfirm(EmvTransController controller, EmvTransInfo info) throws Exception {
	
	}
	
	@Override
	public void onSwipMagneticCard(SwipResult result, BigDecimal amount, int swipFlag) {
		// The bundle's amount comes from the activity's amount string, not the amount argument;
		// case 3 parses it back to a BigDecimal.
		this.parent.activity.swipRslts= result;
		Message msg = Message.obtain();
		msg.what= 3;
		Bundle bundle = new Bundle();
		bundle.putString("amt", this.parent.activity.amount);
		bundle.putInt("swipFlag", swipFlag);
		msg.setData(bundle);
		this.parent.activity.newlandHandler.sendMessage(msg);
		this.parent.activity.runOnUiThread(new SwingLDCardActivity$23$1$2(this));
	}
	final SwingLDCardActivity$23 parent;
}

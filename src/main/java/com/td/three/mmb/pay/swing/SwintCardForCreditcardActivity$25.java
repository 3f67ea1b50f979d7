/*
 * Runs the activity's card-reading and bin-update steps on its thread, reading and writing the
 * activity's fields directly. A message's obj, when present, first sets show_msg, either as a
 * plain string or as the "msg" entry of a map whose "data" entry holds the card fields. Message 31
 * with a read-success text stores those fields and posts 2, which picks the next step from
 * getCardNoFlag and TAG. Messages 5 to 8 carry the bin parameter chain.
 */
package com.td.three.mmb.pay.swing;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.td.three.mmb.pay.config.PayConstants;

import java.util.HashMap;

/**
 * @Describe 收刷卡  -信用卡版本
 * 
 */
class SwintCardForCreditcardActivity$25 extends Handler {

	final SwintCardForCreditcardActivity activity;

	SwintCardForCreditcardActivity$25(SwintCardForCreditcardActivity swintcardforcreditcardactivity) {
		super();
		activity = swintcardforcreditcardactivity;
	}

	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		HashMap hashmap = null;
		if (msg.obj != null) {
			if (msg.obj instanceof String)
				activity.show_msg = (String) msg.obj;
			else {
				hashmap = (HashMap) msg.obj;
				activity.show_msg = (String) hashmap.get("msg");
			}
		}

		// Every message, bin messages included, stops here unless tag_, isTag_ and
		// PayConstants.cardReadEnabled are all true. show_msg has already been updated by then.
		if (!activity.tag_ || !activity.isTag_ || !PayConstants.cardReadEnabled)
			return;
		switch (msg.what) {
		case 31: // '\037'
			activity.progressDialog.setMessage(activity.show_msg);

			// Branches match the exact text of show_msg, so any other reader text only updates the
			// dialog.
			if (activity.show_msg.equals("连接设备成功!")) {
				activity.deviceConnected = true;
				activity.deviceSn = activity.deviceApi.getDeviceSN();// 获取设备sn
				activity.order.setTrmmodno(activity.deviceSn);
				activity.waitingTYcard(); // 等待刷卡
			} else if (activity.show_msg.equals("获取IC卡信息成功!")) {
				HashMap datamap = (HashMap) hashmap.get("data");
				activity.panSerial = (String) datamap.get("cardSeqNum");
				activity.expireData = (String) datamap.get("expiryDate");

				// Lower-case d in the track becomes D, e.g. "12d34" turns into "12D34".
				activity.cardTrack2 = datamap.get("encTrack2Ex").toString()
						.replaceAll("d", "D");

				if (activity.TAG == 1)
					activity.pwdData = datamap.get("pin").toString();

				activity.icCardData = (String) datamap.get("icData");
				activity.order.setCardNo((String) datamap.get("cardNumber"));
				// paytType "01" here and "02" in the stripe branch record which kind of card was
				// read. Case 1 calls cashIn only once paytType is set.
				activity.paytType = "01";
				activity.acNo = (String) datamap.get("cardNumber");
				activity.posId = activity.deviceSn;
				sendEmptyMessage(2);
			} else if (activity.show_msg.equals("获取磁条卡信息成功!")) {
				HashMap datamap = (HashMap) hashmap.get("data");
				activity.cardTrack2 = datamap.get("encTrack2Ex").toString()
						.replaceAll("d", "D");

				if (activity.TAG == 1)
					activity.pwdData = datamap.get("pin").toString();

				activity.expireData = (String) datamap.get("expiryDate");
				activity.order.setCardNo((String) datamap.get("cardNumber"));
				activity.paytType = "02";
				activity.acNo = (String) datamap.get("cardNumber");
				activity.posId = activity.deviceSn;
				sendEmptyMessage(2);
			}

			break;
		case 32: // ' '
			activity.progressDialog.setMessage(activity.show_msg);
			break;
		case 1: // '\001'
			if (activity.isTag && activity.paytType != null) {
				activity.cashIn();
			}
			break;
		case 102: // 'f'
			// The old dialog is always dismissed. The new one with an OK button is only shown
			// while the activity is not finishing.
			activity.progressDialog.dismiss();
			if (!activity.isFinishing()) {
				ProgressDialog progressDialog = new ProgressDialog(activity);
				progressDialog.setMessage(activity.show_msg);
				progressDialog.setButton("确定",
						new SwintCardForCreditcardActivity$25$1(this));
				progressDialog.show();
				break;
			}
			break;
		case 3: // '\003'
			if (activity.deviceConnected) {
				(new SwintCardForCreditcardActivity$25$4(this)).start();
			}
			break;
		case 2: // '\002'
			// getCardNoFlag "1" starts only $25$2. Otherwise a connected device with TAG 1 starts
			// $25$3, and TAG 2 closes the dialog and shows pop.
			if ("1".equals(activity.getCardNoFlag)) {
				(new SwintCardForCreditcardActivity$25$2(this)).start();
				break;
			}

			if (activity.deviceConnected && activity.TAG == 1) {
				(new SwintCardForCreditcardActivity$25$3(this)).start();

			}

			if (activity.TAG == 2) {
				if (activity.progressDialog != null)
					activity.progressDialog.dismiss();
				activity.pop.show(activity);
			}
			break;
		case 4: // '\004'
			activity.waitingTYcard(); // 等待刷卡
			break;
		case 5:
			activity.updateBinInfo();
			break;
		// bin参数回调
		case 6:
			// Cases 6 and 7 set binTag to "B" or "C" before passing the string on, so
			// updateBinInfoData knows which list it got.
			String binB = msg.getData().getString("binB");
			activity.binTag = "B";
			activity.updateBinInfoData(binB, activity.binTag);
			break;
		case 7:
			String binC = msg.getData().getString("binC");
			activity.binTag = "C";
			activity.updateBinInfoData(binC, activity.binTag);
			break;
		case 8:
			String tag = msg.getData().getString("tag");
			activity.updateBinInfoCallBack(tag);
			break;
		default:
			break;
		}
	}

}

/*
 * Runnable that, when pwdPan is set and pwdData is not the sixteen-f value, replaces pwdData with
 * the hex of the PIN block computed by mBluetoothMposDevice. It then closes that device's channel
 * and calls cashIn.
 */
package com.td.three.mmb.pay.swing;

import com.elvotro.android.fsk.ByteUtil;

/**
 * @Describe 收刷卡 -信用卡版本
 * 
 */
 class SwintCardForCreditcardActivity$3 implements Runnable {

	final SwintCardForCreditcardActivity activity;

	 SwintCardForCreditcardActivity$3(SwintCardForCreditcardActivity swintcardforcreditcardactivity) {
		super();
		activity = swintcardforcreditcardactivity;
	}

	public void run() {
		if (activity.pwdPan != null && !"ffffffffffffffff".equals(activity.pwdData)) {
			byte[] apwd = activity.mBluetoothMposDevice.getEncryptedPinBlock(
					activity.pwdData, activity.pwdPan);
			activity.pwdData = ByteUtil.toHex(apwd);
		}
		if (activity.mBluetoothMposDevice != null) {
			activity.mBluetoothMposDevice.closeChannel();
		}

		activity.cashIn();
	}
}

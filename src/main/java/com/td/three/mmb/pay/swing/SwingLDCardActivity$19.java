/*
 * Drives the card-reading flow on the handler's thread, keyed by msg.what: 1 starts PBOC reading,
 * 2 and 3 handle IC and magnetic card results, 4 encrypts a PIN, 5 closes the reader and submits,
 * 6 handles contactless data and 7 shows a message. Cases 2 and 3 either return only the card
 * number to the caller or pass the data on for a payment. They read the card data from activity
 * fields set before the message was sent. Cases 2, 3, 4 and 6 catch failures and report them
 * through showMessage.
 */
package com.td.three.mmb.pay.swing;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.util.ISOUtils;
import com.td.three.mmb.pay.config.PayConstants;

import java.math.BigDecimal;

class SwingLDCardActivity$19 extends Handler {
	SwingLDCardActivity$19(SwingLDCardActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		// Only cases 3, 4 and 7 read keys from this bundle.
		Bundle bundle = msg.getData();
		super.handleMessage( msg);
		
		switch (msg.what) {
		case 1:
			this.activity.progressDialog.setMessage("请插卡或刷卡");
			this.activity.progressDialog.setCancelable(true);
			this.activity.startPBOC();
			return;
		case 2:
			if (this.activity.SDK_FLAG_TYPE.equals("04")) {
				this.activity.progressDialog.setMessage("正在获取IC卡信息");
			}
			try {
				// Flag "1" is card-number-only mode. The number and expiry go back with result -1
				// (RESULT_OK) and card type "01", are also stored in PayConstants, and the
				// activity finishes without any payment.
				if ("1".equals(this.activity.getCardNoFlag)) {
					this.activity.acNo= this.activity.emvTransInfo.getCardNo();
					Intent intent = new Intent();
					intent.putExtra("cardNo", this.activity.acNo);
					intent.putExtra("cardType", "01");
					this.activity.expireData= this.activity.emvTransInfo.getCardExpirationDate();
					
					// An empty expiry is left out of the intent. A null expiry throws here and is
					// reported by the catch below as a failed swipe.
					if (!this.activity.expireData.equals("")) {
						intent.putExtra("expireData", this.activity.expireData);
					}
					PayConstants.cardNo= this.activity.acNo;
					PayConstants.cardType= "01";
					this.activity.setResult(-1, intent);
					this.activity.finish();
				} else {
					this.activity.getNewLandICCardInfo(this.activity.emvTransInfo);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				this.activity.showMessage("刷卡失败！请重新刷卡！", true);
			}
			
			return;
		case 3:
			if (this.activity.SDK_FLAG_TYPE.equals("04")) {
				this.activity.progressDialog.setMessage("正在获取磁条卡信息");
			}
			// The amount is parsed before the try block, so a missing or non-numeric "amt" throws
			// out of handleMessage rather than showing the retry message.
			String amt = bundle.getString("amt");
			BigDecimal amount = new BigDecimal(amt);
			int swipFlag = bundle.getInt("swipFlag");
			
			try {
				// This is the same card-number-only path as case 2, but with card type "02" and
				// data taken from the swipe result.
				if ("1".equals(this.activity.getCardNoFlag)) {
					this.activity.acNo= this.activity.swipRslts.getAccount().getAcctNo();
					this.activity.expireData= this.activity.swipRslts.getValidDate();
					Intent intent = new Intent();
					intent.putExtra("cardNo", this.activity.acNo);
					intent.putExtra("cardType", "02");
					if (!this.activity.expireData.equals("")) {
						intent.putExtra("expireData", this.activity.expireData);
					}
					PayConstants.cardNo= this.activity.acNo;
					PayConstants.cardType= "02";
					this.activity.setResult(-1, intent);
					this.activity.finish();
				} else {
					this.activity.getNewLandMagneticCardInfo(this.activity.swipRslts, amount, swipFlag);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				this.activity.showMessage("刷卡失败！请重新刷卡！", true);
			}
			
			return;
		case 4:
			try {
			// The PIN block combines the entered PIN with the swiped account number. It is
			// encrypted in ECB mode with working key 4, stored as hex in pwdData, and message 5
			// then submits it.
			String bcdPinBlock = bundle.getString("pwd");
			WorkingKey drivingKey = new WorkingKey(4);
			// Build an ANSI-format PIN block and encrypt it on the device
			byte[] pinBlock = new ByteUtils.ANSIFormat(bcdPinBlock, this.activity.swipRslts.getAccount().getAcctNo()).process(bcdPinBlock, this.activity.swipRslts.getAccount().getAcctNo());
			byte[] encryptPin = this.activity.controller.encryptData(drivingKey, EncryptType.ECB, pinBlock);
			this.activity.pwdData= ISOUtils.hexString(encryptPin);
			this.activity.newlandHandler.sendEmptyMessage(5);
			} catch (Exception ex) {
				ex.printStackTrace();
				this.activity.showMessage("刷卡失败！请重新刷卡！", true);
			}
			return;
		case 5:
			// The reader is closed before cashIn submits the transaction.
			this.activity.controller.close();
			this.activity.cashIn();
			return;
		case 6:
			// Contactless data has no card-number-only branch; it always goes to
			// getNewLandRFCardInfo.
			try {
				this.activity.getNewLandRFCardInfo(this.activity.emvTransInfo);
			} catch (Exception e2) {
				e2.printStackTrace();
				if (this.activity.progressDialog != null) {
					this.activity.progressDialog.dismiss();
				}
				this.activity.showMessage("刷卡异常，请重新刷卡！", true);
			}
			
			return;
		case 7:
			// The key spelled "meassage" must match the one used by the senders in $23 and $23$1.
			String meg = bundle.getString("meassage");
			this.activity.showMessage(meg, true);
			return;
		default:
		}
	}
	final SwingLDCardActivity activity;
}

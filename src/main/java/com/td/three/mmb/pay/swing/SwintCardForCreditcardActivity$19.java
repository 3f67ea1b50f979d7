/*
 * Handler that drives the card flow by message number: 1 starts reading, 2 and 3 take IC-card and
 * magnetic-stripe results, 4 turns a typed PIN into an encrypted block, 5 closes the device and
 * submits payment, 6 handles contactless results and 7 shows an error text. The senders ($18, $23,
 * $23$1) store card data in the shared activity fields emvTransInfo and swipRslts before they send
 * a message. When getCardNoFlag is "1", cases 2 and 3 only return the card number with result code
 * 2 and close the screen, so payment never starts.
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

// 处理新大陆设备各阶段结果的Handler，按message.what分发
class SwintCardForCreditcardActivity$19 extends Handler {
	SwintCardForCreditcardActivity activity;

	SwintCardForCreditcardActivity$19(SwintCardForCreditcardActivity activity) {
		
		this.activity = activity;
	}

	public void handleMessage(Message message) {
		Bundle bundle = message.getData();
		super.handleMessage(message);
		switch (message.what) {
		case 1: // 初始化完毕，可以刷卡
			activity.progressDialog.setMessage("请插卡或刷卡");
			// Made cancelable so the user can back out while waiting for a card.
			activity.progressDialog.setCancelable(true);

			activity.startPBOC();
			break;

		case 2:// 插卡返回结果
			if (activity.SDK_FLAG_TYPE.equals("04"))
			{
				activity.progressDialog.setMessage("正在获取IC卡信息");
			}

			try 
			{
				// In card-number-only mode the type is "01" for IC cards and "02" for magnetic
				// cards, both in the intent and in PayConstants.
				if ("1".equals(activity.getCardNoFlag)) 
				{
					String cardNo1 = activity.emvTransInfo.getCardNo();
					activity.acNo = cardNo1;
					// 结束交易
					Intent intent = new Intent();
					intent.putExtra("cardNo", cardNo1);
					intent.putExtra("cardType", "01");
					activity.expireData = activity.emvTransInfo.getCardExpirationDate();
					// An empty expiry date is left out of the intent. A null one throws here and
					// ends in the failure message.
					if (!activity.expireData.equals("")) {
						intent.putExtra("expireData", activity.expireData);
					}
					
					PayConstants.cardNo = activity.acNo;
					PayConstants.cardType = "01";
					activity.setResult(2, intent);
					activity.finish();
				} 
				else 
				{
					activity.getNewLandICCardInfo(activity.emvTransInfo);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				activity.showMessage("刷卡失败！请重新刷卡！", true);
			}

			break;
		case 3:// 磁条卡返回结果
			if (activity.SDK_FLAG_TYPE.equals("04"))
			{
				activity.progressDialog.setMessage("正在获取磁条卡信息");
			}

			String amt = bundle.getString("amt");
			// This parse runs outside the try, so the catch below does not cover a non-numeric
			// amount string.
			BigDecimal amt1 = new BigDecimal(amt);
			int swipFlag = bundle.getInt("swipFlag");
			try {
				if ("1".equals(activity.getCardNoFlag)) {
					String cardNo2 = activity.swipRslts.getAccount().getAcctNo(); 
					activity.acNo = cardNo2;
					activity.expireData = activity.swipRslts.getValidDate();
					// 结束交易
					Intent intent = new Intent();
					intent.putExtra("cardNo", cardNo2);
					intent.putExtra("cardType", "02");
					if (!activity.expireData.equals("")) {
						intent.putExtra("expireData", activity.expireData);
					}
					
					PayConstants.cardNo = activity.acNo;
					PayConstants.cardType = "02";
					activity.setResult(2, intent);
					activity.finish();
					
				} 
				else 
				{
					activity.getNewLandMagneticCardInfo(activity.swipRslts, amt1, swipFlag);
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				activity.showMessage("刷卡失败！请重新刷卡！", true);
			}
			break;
		case 4:// 输入密码返回结果
			try {
			String passpwd1 = bundle.getString("pwd");

			WorkingKey workkey = new WorkingKey(4);

			ByteUtils.ANSIFormat ansiFormat = new ByteUtils.ANSIFormat(passpwd1, activity.swipRslts.getAccount().getAcctNo());
			// The PIN block combines the typed PIN with the magnetic card's account number, so
			// case 4 needs swipRslts to be set by an earlier case 3.
			byte[] pinBlock = ansiFormat.process(passpwd1, activity.swipRslts.getAccount().getAcctNo());

			// The device encrypts the block in ECB mode, and its hex form in pwdData is what the
			// payment request uses.
			byte[] encryptPin = activity.controller.encryptPin(workkey, EncryptType.ECB, pinBlock);

			activity.pwdData = ISOUtils.hexString(encryptPin);
			// Chaining to case 5 means submission happens only after pwdData has been set.
			activity.newlandHandler.sendEmptyMessage(5);
			} catch (Exception e) {
				e.printStackTrace();
				activity.showMessage("刷卡失败！请重新刷卡！", true);
			}
			break;
		case 5:// 拼装成功
			// 关闭设备管理器
			activity.controller.close();
			// The controller is closed before cashIn, so no device call may follow this case.
			activity.cashIn();
			break;
		case 6:// 现金快付返回结果
			try {
				activity.getNewLandRFCardInfo(activity.emvTransInfo);
			} catch (Exception e) {
				e.printStackTrace();
				if (activity.progressDialog != null) {
					activity.progressDialog.dismiss();
				}
				activity.showMessage("刷卡异常，请重新刷卡！", true);
			}

			break;
		case 7:// 异常
			// Senders put the text under the key "meassage", and this lookup must use the same
			// spelling or the text comes back null.
			String messsgae = bundle.getString("meassage");
			activity.showMessage(messsgae, true);
			break;
		default:
			break;
		}
	}
}

/*
 * Listener for opening the reader. On success it asks the reader for device info, which $31$1
 * checks against the bound device. On failure it dismisses the loading dialog, shows a toast and
 * writes the failure text into the progress dialog if that dialog is visible.
 */
package com.td.three.mmb.pay.swing;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.td.three.mmb.pay.utils.PromptManager;

/**
 * @Describe 收刷卡 -信用卡版本
 * 
 */
 class SwintCardForCreditcardActivity$31 implements BasicReaderListeners.OpenDeviceListener {

	final SwintCardForCreditcardActivity activity;

	 SwintCardForCreditcardActivity$31(SwintCardForCreditcardActivity swintcardforcreditcardactivity) {
		super();
		activity = swintcardforcreditcardactivity;
	}

	@Override
	public void openSucc() {
		activity.reader.getDeviceInfo(new SwintCardForCreditcardActivity$31$1(this));
	}

	@Override
	public void openFail() {
		activity.dismissLoadingDialog();
		PromptManager.showToast(activity,"终端打开失败");
		if(activity.progressDialog!=null){
			if(activity.progressDialog.isShowing()){
				activity.progressDialog.setMessage("终端打开失败！");
			}
		}
	}
}

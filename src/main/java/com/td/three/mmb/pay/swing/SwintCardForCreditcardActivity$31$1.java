package com.td.three.mmb.pay.swing;

import android.text.TextUtils;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.utils.PromptManager;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * Receives the reader's device info after $31 opens the device. A non-empty
 * PayConstants.boundDeviceSn that differs from the reported deviceSN closes the reader and shows a
 * warning. The warning's confirm ($31$1$1) leads to reselecting a device, and its cancel ($31$1$2)
 * finishes the activity. Otherwise, including when no device is bound, the serial goes into the
 * order as trmmodno and message 5 is posted to mHandler. An error dismisses the loading dialog,
 * shows a toast and finishes the activity.
 */
class SwintCardForCreditcardActivity$31$1 implements BasicReaderListeners.GetDeviceInfoListener {

	final SwintCardForCreditcardActivity$31 openListener;

	SwintCardForCreditcardActivity$31$1(
			SwintCardForCreditcardActivity$31 swintcardforcreditcardactivity$31) {
		super();
		openListener = swintcardforcreditcardactivity$31;
	}

	@Override
	public void onError(int arg0, String arg1) {
		openListener.activity.dismissLoadingDialog();
		PromptManager.showToast(openListener.activity, "获取设备信息失败");
		openListener.activity.finish();
	}

	@Override
	public void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo) {

		// 连接的设备与绑定的设备不一致
		if(!TextUtils.isEmpty(PayConstants.boundDeviceSn) && !PayConstants.boundDeviceSn.equals(deviceInfo.deviceSN)){
			openListener.activity.reader.closeDevice(null);
			new SweetAlertDialog(openListener.activity,SweetAlertDialog.WARNING_TYPE)
			.setTitleText("连接的设备和绑定的设备不符，请重新选择设备")
	    	.setConfirmClickListener(new SwintCardForCreditcardActivity$31$1$1(this))
	    	.setConfirmText("重新选择").
		setCancelClickListener(new SwintCardForCreditcardActivity$31$1$2(this)).show();

		}else{
			openListener.activity.progressDialog.setMessage("获取设备信息成功");
			openListener.activity.order.setTrmmodno(deviceInfo.deviceSN);
			openListener.activity.mHandler.sendEmptyMessage(5);
		}
	}

}

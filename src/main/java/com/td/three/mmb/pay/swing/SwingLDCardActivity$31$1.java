/*
 * Receives the reader's device information once the device has opened. If no device is bound, or
 * the reported serial equals PayConstants.boundDeviceSn, the serial becomes the order's terminal
 * model number and mHandler receives 5. Otherwise the reader is closed and a dialog offers to
 * choose again or leave. An error shows a toast and finishes the activity.
 */
package com.td.three.mmb.pay.swing;

import android.text.TextUtils;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.utils.PromptManager;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SwingLDCardActivity$31$1 implements BasicReaderListeners.GetDeviceInfoListener {
    final SwingLDCardActivity$31 parent;

    SwingLDCardActivity$31$1(SwingLDCardActivity$31 parent) {
        this.parent = parent;
    }

    @Override
    public void onError(int errorCode, String message) {
        this.parent.activity.dismissLoadingDialog();
        PromptManager.showToast(this.parent.activity, "获取设备信息失败");
        this.parent.activity.finish();
    }

    @Override
    public void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo) {
        // The connected reader must match the bound device, if one is bound
        if (TextUtils.isEmpty(PayConstants.boundDeviceSn) || PayConstants.boundDeviceSn.equals(deviceInfo.deviceSN)) {
            this.parent.activity.progressDialog.setMessage("获取设备信息成功");
            this.parent.activity.order.setTrmmodno(deviceInfo.deviceSN);
            this.parent.activity.mHandler.sendEmptyMessage(5);
            return;
        }
        // The wrong reader is closed before the dialog appears, so it is not left open whichever
        // button is pressed.
        this.parent.activity.reader.closeDevice(null);
        new SweetAlertDialog(this.parent.activity, SweetAlertDialog.WARNING_TYPE).setTitleText("连接的设备和绑定的设备不符，请重新选择设备").setConfirmClickListener(new SwingLDCardActivity$31$1$1(this)).setConfirmText("重新选择").setCancelClickListener(new SwingLDCardActivity$31$1$2(this)).show();
    }
}

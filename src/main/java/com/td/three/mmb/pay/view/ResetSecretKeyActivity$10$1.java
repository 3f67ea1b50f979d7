/*
 * Handles the device-information result once a reader has opened and decides whether key writing
 * may go on. On error it hides the loading dialog, shows a fixed toast and finishes the activity.
 * On success it compares the reported deviceSN with PayConstants.boundDeviceSn, and only a match
 * or an empty bound serial leads to writeSignKey.
 */
package com.td.three.mmb.pay.view;

import android.text.TextUtils;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.utils.PromptManager;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class ResetSecretKeyActivity$10$1 implements BasicReaderListeners.GetDeviceInfoListener {
    ResetSecretKeyActivity$10$1(ResetSecretKeyActivity$10 parent) {
        this.parent = parent;
    }

    public void onError(int i, String s) {
        parent.activity.dismissLoadingDialog();
        PromptManager.showToast(parent.activity, "\u83B7\u53D6\u8BBE\u5907\u4FE1\u606F\u5931\u8D25");
        parent.activity.finish();
    }

    public void onGetDeviceInfoSucc(MPosDeviceInfo mposdeviceinfo) {
        // TextUtils.isEmpty is true for null as well as "", so with no bound serial the check is
        // skipped and any reader is accepted.
        if (!TextUtils.isEmpty(PayConstants.boundDeviceSn)) {
                // The connected reader must be the one bound to this account
                if (!PayConstants.boundDeviceSn.equals(mposdeviceinfo.deviceSN)) {
                    // The reader is closed before the warning appears, and either dialog button
                    // then finishes the activity.
                    parent.activity.reader.closeDevice(null);
                    (new SweetAlertDialog(parent.activity, SweetAlertDialog.WARNING_TYPE)).setTitleText("\u8FDE\u63A5\u7684\u8BBE\u5907\u548C\u7ED1\u5B9A\u7684\u8BBE\u5907\u4E0D\u7B26\uFF0C\u8BF7\u91CD\u65B0\u9009\u62E9\u8BBE\u5907").setConfirmClickListener(new ResetSecretKeyActivity$10$1$1(this)).setConfirmText("\u91CD\u65B0\u9009\u62E9").setCancelClickListener(new ResetSecretKeyActivity$10$1$2(this)).show();
                } else {
                    parent.activity.writeSignKey();
                }
        } else {
                parent.activity.writeSignKey();
        }
    }

    final ResetSecretKeyActivity$10 parent;
}

/*
 * Master-key load callback for activity.reader. Success starts the second stage, loading
 * activity.pinKey under activity.masterKeyIndex, and ResetSecretKeyActivity$11$2 handles that
 * result. Failure hides the loading dialog and shows a warning whose confirm button finishes the
 * activity.
 */
package com.td.three.mmb.pay.view;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class ResetSecretKeyActivity$11 implements BasicReaderListeners.LoadMasterKeyListener {
    ResetSecretKeyActivity$11(ResetSecretKeyActivity activity) {
        this.activity = activity;
    }

    public void onLoadMasterKeySucc() {
        activity.reader.loadPinKey(activity.masterKeyIndex, activity.pinKey, new ResetSecretKeyActivity$11$2(this));
    }

    public void onError(int i, String s) {
        activity.dismissLoadingDialog();
        // Exceptions from building or showing the dialog are printed and swallowed, so onError
        // itself never throws.
        try {
            SweetAlertDialog sweetalertdialog = new SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE);
            sweetalertdialog.setTitleText("\u64CD\u4F5C\u5931\u8D25");
            sweetalertdialog.setContentText(new StringBuilder("\u5BFC\u5165\u4E3B\u5BC6\u5319\u5931\u8D25:").append(s).append(i).toString());
            sweetalertdialog.setConfirmText("\u786E\u5B9A");
            sweetalertdialog.setConfirmClickListener(new ResetSecretKeyActivity$11$1(this));
            sweetalertdialog.setCancelable(false);
            sweetalertdialog.show();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    final ResetSecretKeyActivity activity;
}

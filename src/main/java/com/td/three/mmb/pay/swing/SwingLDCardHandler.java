/*
 * Handles messages for the card-swiping activity by their what code. Code 0 opens the activity's
 * popup. Code 1 replaces the progress dialog with a warning that an IC card refuses a downgraded
 * transaction. Code 2 reports a device connection error. Every branch works directly on the
 * activity's progressDialog, pop and showMessage, and any other code is ignored.
 */
package com.td.three.mmb.pay.swing;

import android.os.Handler;
import android.os.Message;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SwingLDCardHandler extends Handler {
    final SwingLDCardActivity activity;
    SwingLDCardHandler(SwingLDCardActivity activity) {
        this.activity = activity;
    }
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1:
                // Dismissed here with no null check, so progressDialog must already exist whenever
                // code 1 arrives.
                activity.progressDialog.dismiss();

                final SweetAlertDialog dialog = new SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE);
                dialog.setTitleText("提示");
                dialog.setContentText("该卡为IC卡，不允许降级交易，请重新刷卡/插卡！");
                dialog.setConfirmText("确定");
                // Confirming closes the warning and reopens the swipe popup on the UI thread, so
                // the user can swipe or insert the card again.
                dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        dialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.pop.showPopup(activity);
                            }
                        });

                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                            }
                        }).start();
                    }
                });
                dialog.setCancelText("取消");
                // Cancel only closes the warning and leaves the swipe popup closed.
                dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        dialog.dismiss();

                    }
                });
                dialog.show();


                break;
            case 2:
                // If there is no progress dialog, code 2 does nothing at all and does not even
                // show the error message.
                if (activity.progressDialog != null) {
                    activity.progressDialog.dismiss();
                    activity.showMessage("提示",
                            "设备连接异常，请重新连接或重启设备", 3, true);
                }
                break;
            case 0:
                activity.pop.showPopup(activity);
                break;
            default:
                break;
        }
    }
}

/*
 * Works like connecting by MAC, but the controller connects by activity.deviceName. Success sets
 * JHLDevice_isConnect; any exception dismisses the progress dialog and asks the user to make sure
 * the device is on.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class ConnectNameRunnable implements Runnable {
    final SwingLDCardActivity activity;

    ConnectNameRunnable(SwingLDCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            SwingLDCardActivity.mJHLController.connectName(30, activity.deviceName);
            activity.JHLDevice_isConnect = true;

        } catch (Exception e) {
            activity.progressDialog.dismiss();
            activity.showMessage("提示", "请确保机具已经开启！", SweetAlertDialog.WARNING_TYPE, true);

        }
    }
}

/*
 * Connects the card reader controller to the device at activity.mac, passing 30. A normal return
 * marks the device connected. Any exception dismisses the progress dialog and shows a warning to
 * make sure the device is switched on.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class ConnectBluetoothRunnable implements Runnable {

    final SwingLDCardActivity activity;

    ConnectBluetoothRunnable(SwingLDCardActivity activity) {
        this.activity = activity;
    }


    @Override
    public void run() {
        try {
            SwingLDCardActivity.mJHLController.onConnectBluetooth(30, activity.mac);
            activity.JHLDevice_isConnect = true;

        } catch (Exception e) {
            activity.progressDialog.dismiss();
            activity.showMessage("提示", "请确保机具已经开启！", SweetAlertDialog.WARNING_TYPE, true);

        }
    }
}

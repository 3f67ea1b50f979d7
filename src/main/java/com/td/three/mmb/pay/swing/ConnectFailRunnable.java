/*
 * Shows a connection-failed error dialog; BtConnectCallback.onConnectFail posts it to the UI
 * thread after logging.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class ConnectFailRunnable implements Runnable {

    final BtConnectCallback callback;

    ConnectFailRunnable(BtConnectCallback o) {
        callback = o;
    }

    @Override
    public void run() {
        callback.openDevice.activity.showMessage("提示", "连接失败！", SweetAlertDialog.ERROR_TYPE, true);

    }
}

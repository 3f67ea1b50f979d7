/*
 * Shows a device-not-found error dialog; BtConnectCallback.onDeviceNotFind posts it to the UI
 * thread after logging.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class DeviceNotFoundRunnable implements Runnable {

    final BtConnectCallback callback;

    DeviceNotFoundRunnable(BtConnectCallback o) {
        callback = o;
    }

    @Override
    public void run() {
        callback.openDevice.activity.showMessage("提示", "未发现设备！", SweetAlertDialog.ERROR_TYPE, true);

    }

}

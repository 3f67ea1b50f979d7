/*
 * Shows a non-cancelable opening-device progress dialog and schedules message 2 on acHandler 40000
 * ms later; nothing in this class removes that message.
 */
package com.td.three.mmb.pay.swing;

import android.os.Message;

class ShowOpeningDialogRunnable implements Runnable {

    final OpenDeviceRunnable openDevice;

    ShowOpeningDialogRunnable(OpenDeviceRunnable o) {
        openDevice = o;
    }

    @Override
    public void run() {
        openDevice.activity.progressDialog.setMessage("正在打开设备...");
        openDevice.activity.progressDialog.show();
        // Set non-cancelable after show, so the back key cannot dismiss the dialog while
        // connecting.
        openDevice.activity.progressDialog.setCancelable(false);
        Message message = openDevice.activity.acHandler.obtainMessage();
        message.what = 2;
        openDevice.activity.acHandler.sendMessageDelayed(message, 40000);

    }
}

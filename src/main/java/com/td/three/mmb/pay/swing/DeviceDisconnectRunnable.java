/*
 * Runnable that has the callback's activity show a device-disconnected prompt and then marks that
 * activity's dialogTag.
 */
package com.td.three.mmb.pay.swing;

class DeviceDisconnectRunnable implements Runnable {
    final SwingLDCardActivity.ITCommunicationCallBack callBack;
    DeviceDisconnectRunnable(SwingLDCardActivity.ITCommunicationCallBack callBack) {
        this.callBack = callBack;
    }
    @Override
    public void run() {
        callBack.activity.showMessage("提示", "设备断开连接",
                3, true);
        // This is set only after showMessage has been called, on the same activity the callback
        // refers to.
        callBack.activity.dialogTag = true;
    }
}

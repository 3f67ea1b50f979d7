/*
 * Runnable that has the callback's activity show a prompt saying the device has not disconnected
 * and the user should retry.
 */
package com.td.three.mmb.pay.swing;

class DeviceNotDisconnectedRunnable implements Runnable {
    final SwingLDCardActivity.ITCommunicationCallBack callBack;
    DeviceNotDisconnectedRunnable(SwingLDCardActivity.ITCommunicationCallBack callBack) {
        this.callBack = callBack;
    }
    @Override
    public void run() {
        callBack.activity.showMessage("提示", "设备未断开，请重试",
                3, true);
    }
}

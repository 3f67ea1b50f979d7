/*
 * Thread that calls the activity's deviceApi.connectDevice with the address given at construction,
 * keeping that call off the caller's thread.
 */
package com.td.three.mmb.pay.xyfj;

/**
 * 设备连接后台线程
 */
class XyfjDeviceConnectThread extends Thread {
    final XYFJActivity activity;
    final String address;

    XyfjDeviceConnectThread(XYFJActivity activity, String address) {
        this.activity = activity;
        this.address = address;
    }

    @Override
    public void run() {
        activity.deviceApi.connectDevice(address);
    }
}

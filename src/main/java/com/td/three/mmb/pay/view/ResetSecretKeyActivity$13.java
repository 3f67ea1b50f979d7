/*
 * Thread that asks activity.deviceApi to connect to PayConstants.selectedDevice by name, passing
 * 60000, so the call runs off the thread that starts it.
 */
package com.td.three.mmb.pay.view;

import com.td.three.mmb.pay.config.PayConstants;

class ResetSecretKeyActivity$13 extends Thread {
    ResetSecretKeyActivity$13(ResetSecretKeyActivity resetsecretkeyactivity) {
        super();
        activity = resetsecretkeyactivity;
    }

    public void run() {
        activity.deviceApi.connectByName(PayConstants.selectedDevice.getName(), 60000);
    }

    final ResetSecretKeyActivity activity;
}

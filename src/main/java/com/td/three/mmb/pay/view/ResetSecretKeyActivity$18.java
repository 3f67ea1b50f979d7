/*
 * Thread that loads activity.mainKey as the master key through deviceApi, passing byte 0, and
 * reports the result to masterKeyListener.
 */
package com.td.three.mmb.pay.view;

class ResetSecretKeyActivity$18 extends Thread {
    ResetSecretKeyActivity$18(ResetSecretKeyActivity resetsecretkeyactivity) {
        super();
        activity = resetsecretkeyactivity;
    }

    public void run() {
        activity.deviceApi.loadMasterKey((byte) 0, activity.mainKey, activity.masterKeyListener);
    }

    final ResetSecretKeyActivity activity;
}

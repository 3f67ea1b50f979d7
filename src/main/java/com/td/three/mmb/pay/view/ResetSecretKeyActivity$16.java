/*
 * Runnable that loads activity.mainKey as the master key through the static mJHLController,
 * passing byte 0. ResetSecretKeyActivity$16$1 reports the result to JHLHandler.
 */
package com.td.three.mmb.pay.view;

class ResetSecretKeyActivity$16 implements Runnable {
    ResetSecretKeyActivity$16(ResetSecretKeyActivity resetsecretkeyactivity) {
        super();
        activity = resetsecretkeyactivity;
    }

    public void run() {
        ResetSecretKeyActivity.mJHLController.loadMasterKey((byte) 0, activity.mainKey, new ResetSecretKeyActivity$16$1(this));
    }

    final ResetSecretKeyActivity activity;
}

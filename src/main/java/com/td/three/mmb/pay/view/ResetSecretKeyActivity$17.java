/*
 * Runnable that loads the static mJHLpinKey through mJHLController, passing byte 0. Its listener
 * posts success to rskHandler and failure to JHLHandler.
 */
package com.td.three.mmb.pay.view;

class ResetSecretKeyActivity$17 implements Runnable {
    ResetSecretKeyActivity$17(ResetSecretKeyActivity resetsecretkeyactivity) {
        super();
        activity = resetsecretkeyactivity;
    }

    public void run() {
        ResetSecretKeyActivity.mJHLController.loadPinKey((byte) 0, ResetSecretKeyActivity.mJHLpinKey, new ResetSecretKeyActivity$17$1(this));
    }

    final ResetSecretKeyActivity activity;
}

/*
 * Runnable started on a new thread for what 31. It passes activity.pinKey as both second and third
 * arguments to loadPinMacKey, with separate PIN and MAC listeners.
 */
package com.td.three.mmb.pay.view;

class ResetSecretKeyActivity$14$1 implements Runnable {
    ResetSecretKeyActivity$14$1(ResetSecretKeyActivity$14 parent) {
        this.parent = parent;
    }

    public void run() {
        parent.activity.deviceApi.loadPinMacKey((byte) 0, parent.activity.pinKey, parent.activity.pinKey, parent.activity.pinKeyListener, parent.activity.macKeyListener);
    }

    final ResetSecretKeyActivity$14 parent;
}

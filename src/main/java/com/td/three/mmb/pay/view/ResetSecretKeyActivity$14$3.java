/*
 * Runnable that calls loadACMasterKey. What 15 runs it on a new thread instead of the handler's
 * thread.
 */
package com.td.three.mmb.pay.view;

class ResetSecretKeyActivity$14$3 implements Runnable {
    ResetSecretKeyActivity$14$3(ResetSecretKeyActivity$14 parent) {
        this.parent = parent;
    }

    public void run() {
        parent.activity.loadACMasterKey();
    }

    final ResetSecretKeyActivity$14 parent;
}

/*
 * Runnable posted to the UI thread once the PIN key loads; it ends the flow through
 * writeSignKeySuccess.
 */
package com.td.three.mmb.pay.view;

class ResetSecretKeyActivity$15$1$1 implements Runnable {
    ResetSecretKeyActivity$15$1$1(ResetSecretKeyActivity$15$1 parent) {
        this.parent = parent;
    }

    public void run() {
        parent.parent.activity.writeSignKeySuccess();
    }

    final ResetSecretKeyActivity$15$1 parent;
}

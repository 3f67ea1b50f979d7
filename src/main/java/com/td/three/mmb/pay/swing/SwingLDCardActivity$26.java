/*
 * Handler that calls the activity's openDevice when it receives message code 0 and ignores every
 * other code.
 */
package com.td.three.mmb.pay.swing;

import android.os.Handler;
import android.os.Message;

class SwingLDCardActivity$26 extends Handler {
    final SwingLDCardActivity activity;

    SwingLDCardActivity$26(SwingLDCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            this.activity.openDevice();
        }
    }
}

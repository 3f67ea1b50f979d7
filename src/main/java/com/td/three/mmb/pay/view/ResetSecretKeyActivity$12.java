/*
 * Background connection job for the PosCommands reader. It connects to PayConstants.selectedDevice
 * by name, passing 30, stores the reported serial in activity.sn and sends what 2 to rskHandler.
 * Otherwise it sends what 1 with a "msg" string in the data Bundle, using different texts for no
 * connection and missing serial.
 */
package com.td.three.mmb.pay.view;

import android.os.Bundle;
import android.os.Message;

import com.td.three.mmb.pay.config.PayConstants;
import com.renlario.minipos.pub.PosCommands;
import com.renlario.minipos.pub.TerminalSnResult;

class ResetSecretKeyActivity$12 implements Runnable {
    ResetSecretKeyActivity$12(ResetSecretKeyActivity activity) {
        this.activity = activity;
    }

    public void run() {
        if (Boolean.valueOf(PosCommands.connectPosByNameOrSettings(activity, PayConstants.selectedDevice.getName(), 30).connected).booleanValue()) {
            TerminalSnResult snResult = PosCommands.getDeviceInfo(activity.getApplicationContext());
            // A null serial counts as a failure even though the connection itself succeeded.
            if (snResult.serialNumber != null) {
                activity.sn = snResult.serialNumber;
                PosCommands.beep(activity.getApplicationContext(), 1, 50, 300, 1000);
                activity.rskHandler.sendEmptyMessage(2);
            } else {
                // The text travels in getData(), not in obj. ResetSecretKeyActivity$14 reads the
                // "msg" entry for what 1 and toasts it.
                Message message = new Message();
                message.what = 1;
                Bundle bundle = new Bundle();
                bundle.putString("msg", "\u7EC8\u7AEF\u8FDE\u63A5\u5931\u8D25\uFF01");
                message.setData(bundle);
                activity.rskHandler.sendMessage(message);
            }
        } else {
            Message message1 = new Message();
            message1.what = 1;
            Bundle bundle1 = new Bundle();
            bundle1.putString("msg", "\u8BF7\u9009\u62E9\u7EC8\u7AEF\uFF01");
            message1.setData(bundle1);
            activity.rskHandler.sendMessage(message1);
        }
    }

    final ResetSecretKeyActivity activity;
}

/*
 * Runnable that connects to a Bluetooth mini-POS and checks it against the bound device. Any
 * existing connection is dropped first, then the reader is connected by identifier or by name with
 * a 30 argument. After connecting, the serial is read. An empty serial reports failure through
 * handler code 2, a serial that matches stores it and waits for a card, and a mismatch disconnects
 * and sends 9. A failed connection finishes the activity.
 */
package com.td.three.mmb.pay.swing;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.td.three.mmb.pay.config.PayConstants;
import com.renlario.minipos.pub.TerminalSnResult;
import com.renlario.minipos.pub.PosCommands;

class SwingLDCardActivity$32 implements Runnable {
    final SwingLDCardActivity activity;

    SwingLDCardActivity$32(SwingLDCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // An existing connection is closed first, so each run connects afresh to the chosen
        // device.
        if (PosCommands.isPosConnected(this.activity.getApplicationContext())) {
            PosCommands.disconnectPos(this.activity.getApplicationContext());
        }
        // Connect by name when no identifier is known, otherwise by identifier
        if ((this.activity.deviceInfo.getIdentifier() == null || this.activity.deviceInfo.getIdentifier().equals("") ? PosCommands.connectPosByNameOrSettings(this.activity, this.activity.deviceInfo.getName(), 30) : PosCommands.connectPos(this.activity, this.activity.deviceInfo.getIdentifier(), this.activity.deviceInfo.getName())).connected) {
            // Reached only when the connect result is connected; otherwise the activity
            // finishes.
            TerminalSnResult terminalSnResult = PosCommands.getDeviceInfo(this.activity.getApplicationContext());
            // The failure text is sent in the bundle key "msg", not in msg.obj.
            if (TextUtils.isEmpty(terminalSnResult.serialNumber)) {
                Message msg2 = new Message();
                msg2.what = 2;
                Bundle bundle2 = new Bundle();
                bundle2.putString("msg", "获取信息失败！");
                msg2.setData(bundle2);
                this.activity.handler.sendMessage(msg2);
            } else if (!TextUtils.isEmpty(PayConstants.boundDeviceSn)) {
                Message msg = new Message();
                msg.what = 9;
                Bundle bundle = new Bundle();
                bundle.putString("xnSn", terminalSnResult.serialNumber);
                msg.setData(bundle);
                // The loading dialog is dismissed before either outcome, the match or the
                // mismatch.
                this.activity.dismissLoadingDialog();
                // A match stores the serial on the order, sends 5 and waits for a card. A mismatch
                // calls disconnectPos, then sends 9.
                if (PayConstants.boundDeviceSn.equals(msg.getData().getString("xnSn"))) {
                    this.activity.order.setTrmmodno(msg.getData().getString("xnSn"));
                    this.activity.handler.sendEmptyMessage(5);
                    this.activity.waitingcardXN();
                } else {
                    PosCommands.disconnectPos(this.activity.getApplicationContext());
                    this.activity.handler.sendEmptyMessage(9);
                }
            }
        } else {
            this.activity.finish();
        }
    }
}

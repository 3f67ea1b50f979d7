/*
 * When pwdPan is set and pwdData is not the literal string of sixteen 'f' characters, replaces
 * pwdData with the hex form of the device's encrypted PIN block; in every case it then calls
 * cashIn.
 */
package com.td.three.mmb.pay.swing;

import com.elvotro.android.fsk.ByteUtil;

class SwingLDCardActivity$5 implements Runnable {
    final SwingLDCardActivity activity;

    SwingLDCardActivity$5(SwingLDCardActivity swingLDCardActivity) {
        this.activity = swingLDCardActivity;
    }

    @Override
    public void run() {
        if (!(this.activity.pwdPan == null || "ffffffffffffffff".equals(this.activity.pwdData))) {
            this.activity.pwdData = ByteUtil.toHexString(this.activity.mBluetoothMposDevice.getEncryptedPinBlock(this.activity.pwdData, this.activity.pwdPan));
        }
        this.activity.cashIn();
    }
}

package com.td.three.mmb.pay.swing;

import com.elvotro.android.fsk.a;

class SwingLDCardActivity$3 implements Runnable {
    final SwingLDCardActivity activity;

    SwingLDCardActivity$3(SwingLDCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The PIN is processed only when pwdPan is set and pwdData is not "ffffffffffffffff".
        // Otherwise pwdData reaches cashIn unchanged.
        if (!(this.activity.pwdPan == null || "ffffffffffffffff".equals(this.activity.pwdData))) {
            byte[] sk = this.activity.mBluetoothMposDevice.a(this.activity.pwdData, this.activity.pwdPan);
            this.activity.pwdData = a.c(sk);
        }
        if (this.activity.mBluetoothMposDevice != null) {
            this.activity.mBluetoothMposDevice.b();
        }
        this.activity.cashIn();
    }
}

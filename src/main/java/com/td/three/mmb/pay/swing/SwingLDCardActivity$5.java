package com.td.three.mmb.pay.swing;

import com.elvotro.android.fsk.ByteUtil;

/**
 * Converts pwdData through the device using pwdPan, then calls cashIn. cashIn runs whether or not
 * the conversion happened.
 */
class SwingLDCardActivity$5 implements Runnable {
    final SwingLDCardActivity this$0;

    SwingLDCardActivity$5(SwingLDCardActivity swingLDCardActivity) {
        this.this$0 = swingLDCardActivity;
    }

    @Override
    public void run() {
        if (!(this.this$0.pwdPan == null || "ffffffffffffffff".equals(this.this$0.pwdData))) {
            this.this$0.pwdData = ByteUtil.toHexString(this.this$0.mBluetoothMposDevice.getEncryptedPinBlock(this.this$0.pwdData, this.this$0.pwdPan));
        }
        this.this$0.cashIn();
    }
}

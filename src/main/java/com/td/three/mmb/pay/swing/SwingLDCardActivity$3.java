/*
 * Runnable that ends a Bluetooth mPOS card read: it encrypts the PIN on the device when needed,
 * closes the reader channel and then calls cashIn.
 */
package com.td.three.mmb.pay.swing;

import com.elvotro.android.fsk.ByteUtil;

class SwingLDCardActivity$3 implements Runnable {
    final SwingLDCardActivity activity;

    SwingLDCardActivity$3(SwingLDCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Encryption is skipped when pwdPan is null or pwdData is the all-f value, and in that
        // case pwdData is passed to cashIn unchanged.
        if (!(this.activity.pwdPan == null || "ffffffffffffffff".equals(this.activity.pwdData))) {
            byte[] sk = this.activity.mBluetoothMposDevice.getEncryptedPinBlock(this.activity.pwdData, this.activity.pwdPan);
            // pwdData is replaced by the hex form of the encrypted PIN block returned by the
            // device.
            this.activity.pwdData = ByteUtil.toHex(sk);
        }
        if (this.activity.mBluetoothMposDevice != null) {
            this.activity.mBluetoothMposDevice.closeChannel();
        }
        this.activity.cashIn();
    }
}

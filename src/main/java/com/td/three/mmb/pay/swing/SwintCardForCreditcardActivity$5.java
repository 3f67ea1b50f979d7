/*
 * Completes a PIN step and submits the payment. Unless pwdPan is null or pwdData is sixteen f
 * characters, pwdData is replaced by the hex of the PIN block encrypted by mBluetoothMposDevice.
 * cashIn runs in every case, after any encryption.
 */
package com.td.three.mmb.pay.swing;

import com.elvotro.android.fsk.ByteUtil;

class SwintCardForCreditcardActivity$5 implements Runnable {


    SwintCardForCreditcardActivity$5(SwintCardForCreditcardActivity act) {

        this.activity = act;
    }

    @Override
    public void run() {
        if(this.activity.pwdPan == null || "ffffffffffffffff".equals(this.activity.pwdData)) {
        } else {
            byte[] encrypted = this.activity.mBluetoothMposDevice.getEncryptedPinBlock(this.activity.pwdData, this.activity.pwdPan);
            this.activity.pwdData = ByteUtil.toHex(encrypted);
        }
        this.activity.cashIn();
    }
    private  SwintCardForCreditcardActivity activity ;
    }

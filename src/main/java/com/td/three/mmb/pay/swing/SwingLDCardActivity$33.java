/*
 * Handler for the mini-POS reader's steps. Codes 4, 5, 6 and 8 replace the progress dialog's text,
 * and 7 starts waitingcard. Codes 9 and 10 show the device-mismatch dialog, with 10 first
 * dismissing the progress dialog. Code 16 encrypts the entered PIN on the device, stores the hex
 * PIN block in pwdData and calls cashIn.
 */
package com.td.three.mmb.pay.swing;

import android.os.Handler;
import android.os.Message;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.renlario.minipos.pub.BluetoothCommEnum;
import com.renlario.minipos.pub.PosCommands;

class SwingLDCardActivity$33 extends Handler {
    final SwingLDCardActivity activity;

    SwingLDCardActivity$33(SwingLDCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 4:
                this.activity.progressDialog.setMessage("正在读取磁条卡信息");
                break;
            case 5:
                this.activity.progressDialog.setMessage("请用刷卡器刷卡/插卡");
                break;
            case 6:
                this.activity.progressDialog.setMessage("正在读取IC卡信息");
                break;
            case 7:
                this.activity.waitingcard();
                break;
            case 8:
                this.activity.progressDialog.setMessage("请输入密码，然后按确认键");
                break;
            case 10:
                if (this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
                    this.activity.progressDialog.dismiss();
                }
                // falls through to show the device mismatch dialog
            case 9:
                new SweetAlertDialog(this.activity, SweetAlertDialog.WARNING_TYPE).setTitleText("连接的设备和绑定的设备不符，请重新选择设备").setConfirmClickListener(new SwingLDCardActivity$33$1(this)).setConfirmText("重新选择").setCancelClickListener(new SwingLDCardActivity$33$2(this)).show();
                break;
            case 16:
                // passWord and acNo must both be set before code 16 arrives, and getBytes uses the
                // platform's default charset.
                byte[] pin = this.activity.passWord.getBytes();
                byte[] cardNo = this.activity.acNo.getBytes();
                this.activity.getResult = PosCommands.encryptPin(this.activity, pin, pin.length, cardNo, cardNo.length);
                // On any result other than NOERROR the case does nothing: no message is shown and
                // cashIn is not called.
                if (this.activity.getResult.commResult.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR)) {
                    String IC_pwd = new String();
                    // Only the first 8 bytes of pinBlock are used, each as two lowercase hex
                    // digits, which gives 16 characters. For example, byte 10 gives "0a" and byte
                    // -1 gives "ff".
                    for (int i = 0; i < 8; i++) {
                        IC_pwd = IC_pwd + String.format("%02x", new Object[]{Byte.valueOf(this.activity.getResult.pinBlock[i])});
                    }
                    this.activity.pwdData = IC_pwd;
                    this.activity.cashIn();
                }
                break;
            default:
        }
    }
}

package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * Confirm button of the bind success dialog. It records devicesn and the bound flag before
 * finishing.
 */
class BluetoothBindActivity$40$1 implements SweetAlertDialog.OnSweetClickListener {
  final BluetoothBindActivity$40 this$1;

  BluetoothBindActivity$40$1(BluetoothBindActivity$40 handler) {
    this$1 = handler;
  }

  @Override
  public void onClick(SweetAlertDialog sDialog) {
    PayConstants.deviceSn = this$1.this$0.devicesn;
    PayConstants.bindFlag = "true";
    sDialog.dismissWithAnimation();
    this$1.this$0.finish();
  }
}

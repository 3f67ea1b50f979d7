package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * Confirm button of the bind success dialog. It records the bound device in PayConstants before
 * finishing.
 */
class BluetoothBindActivity$39$1 implements SweetAlertDialog.OnSweetClickListener {
  final BluetoothBindActivity$39 this$1;

  BluetoothBindActivity$39$1(BluetoothBindActivity$39 handler) {
    this$1 = handler;
  }

  @Override
  public void onClick(SweetAlertDialog sDialog) {
    sDialog.dismissWithAnimation();
    PayConstants.deviceSn = this$1.this$0.deviceSN;
    PayConstants.bindFlag = "true";
    // TAG 1 and TAG 2 both record type "05". Any other TAG leaves deviceType unchanged.
    if (this$1.this$0.TAG == 1) {
      PayConstants.deviceType = "05";
    } else if (this$1.this$0.TAG == 2) {
      PayConstants.deviceType = "05";
    } 
    PayConstants.macAddress = this$1.this$0.mac;
    this$1.this$0.finish();
  }
}

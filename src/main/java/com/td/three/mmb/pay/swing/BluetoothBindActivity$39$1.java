/*
 * Confirm handler for the bind-success dialog. After closing it, it records the bound device in
 * PayConstants (serial, a string "true" bindFlag and MAC) and finishes the activity.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class BluetoothBindActivity$39$1 implements SweetAlertDialog.OnSweetClickListener {
  final BluetoothBindActivity$39 parent;

  BluetoothBindActivity$39$1(BluetoothBindActivity$39 handler) {
    this.parent = handler;
  }

  @Override
  public void onClick(SweetAlertDialog sDialog) {
    sDialog.dismissWithAnimation();
    PayConstants.deviceSn = parent.activity.deviceSN;
    PayConstants.bindFlag = "true";
    // TAG 1 and 2 both set deviceType "05"; any other TAG leaves deviceType unchanged.
    if (parent.activity.TAG == 1) {
      PayConstants.deviceType = "05";
    } else if (parent.activity.TAG == 2) {
      PayConstants.deviceType = "05";
    } 
    PayConstants.macAddress = parent.activity.mac;
    parent.activity.finish();
  }
}

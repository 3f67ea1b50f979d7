/*
 * Confirm handler for the success dialog of BluetoothBindActivity$40: it stores devicesn (not
 * deviceSN) as PayConstants.deviceSn, sets bindFlag to the string "true", closes the dialog and
 * finishes the activity.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class BluetoothBindActivity$40$1 implements SweetAlertDialog.OnSweetClickListener {
  final BluetoothBindActivity$40 parent;

  BluetoothBindActivity$40$1(BluetoothBindActivity$40 handler) {
    this.parent = handler;
  }

  @Override
  public void onClick(SweetAlertDialog sDialog) {
    PayConstants.deviceSn = parent.activity.devicesn;
    PayConstants.bindFlag = "true";
    sDialog.dismissWithAnimation();
    parent.activity.finish();
  }
}

/*
 * Confirm handler for the initialization-failure dialog set up in BluetoothBindActivity$4; it only
 * closes the dialog and posts no message.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class BluetoothBindActivity$4$3 implements SweetAlertDialog.OnSweetClickListener {
  final BluetoothBindActivity$4 parent;

  BluetoothBindActivity$4$3(BluetoothBindActivity$4 callback) {
    this.parent = callback;
  }

  @Override
  public void onClick(SweetAlertDialog sDialog) {
    sDialog.dismiss();
  }
}

/*
 * Cancel handler for the prompt BluetoothBindActivity$4 prepares after a successful audio
 * connection; it only closes the dialog.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class BluetoothBindActivity$4$1 implements SweetAlertDialog.OnSweetClickListener {
  final BluetoothBindActivity$4 parent;

  BluetoothBindActivity$4$1(BluetoothBindActivity$4 callback) {
    this.parent = callback;
  }

  @Override
  public void onClick(SweetAlertDialog sDialog) {
    sDialog.dismiss();
  }
}

/*
 * Confirm handler for the prompt BluetoothBindActivity$4 prepares after a successful connection:
 * it closes the dialog, then posts message 1 to the activity's handlerMain.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class BluetoothBindActivity$4$2 implements SweetAlertDialog.OnSweetClickListener {
  final BluetoothBindActivity$4 parent;

  BluetoothBindActivity$4$2(BluetoothBindActivity$4 callback) {
    this.parent = callback;
  }

  @Override
  public void onClick(SweetAlertDialog sDialog) {
    sDialog.dismiss();
    parent.activity.handlerMain.sendEmptyMessage(1);
  }
}

/*
 * Confirm handler for the failure dialog of BluetoothBindActivity$38. That dialog is not
 * cancelable, so this is the user's way out, and it closes the dialog and then finishes the
 * activity.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class BluetoothBindActivity$38$1 implements SweetAlertDialog.OnSweetClickListener {
  final BluetoothBindActivity$38 parent;

  BluetoothBindActivity$38$1(BluetoothBindActivity$38 listener) {
    this.parent = listener;
  }

  @Override
  public void onClick(SweetAlertDialog sweetAlertDialog) {
    sweetAlertDialog.dismissWithAnimation();
    parent.activity.finish();
  }
}

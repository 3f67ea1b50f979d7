package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * Confirm button of the master key failure dialog. It closes the dialog and finishes the activity.
 */
class BluetoothBindActivity$38$1 implements SweetAlertDialog.OnSweetClickListener {
  final BluetoothBindActivity$38 this$1;

  BluetoothBindActivity$38$1(BluetoothBindActivity$38 listener) {
    this$1 = listener;
  }

  @Override
  public void onClick(SweetAlertDialog sweetAlertDialog) {
    sweetAlertDialog.dismissWithAnimation();
    this$1.this$0.finish();
  }
}

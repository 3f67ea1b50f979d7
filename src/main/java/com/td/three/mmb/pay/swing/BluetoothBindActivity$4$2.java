package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * Confirm button of the bind question. Sending message 1 to handlerMain carries the bind forward.
 */
class BluetoothBindActivity$4$2 implements SweetAlertDialog.OnSweetClickListener {
  final BluetoothBindActivity$4 this$1;

  BluetoothBindActivity$4$2(BluetoothBindActivity$4 callback) {
    this$1 = callback;
  }

  @Override
  public void onClick(SweetAlertDialog sDialog) {
    sDialog.dismiss();
    this$1.this$0.handlerMain.sendEmptyMessage(1);
  }
}

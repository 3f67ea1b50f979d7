/*
 * Closes the SweetAlertDialog whose button was clicked, using its dismiss animation, and changes
 * no activity state.
 */
package com.td.three.mmb.pay.view;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SweetDismissListener implements SweetAlertDialog.OnSweetClickListener {
  final MyBankCardAddActivity activity;

  SweetDismissListener(MyBankCardAddActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(SweetAlertDialog sweetAlertDialog) {
    sweetAlertDialog.dismissWithAnimation();
  }
}

/*
 * Confirm listener for the error dialog raised by the $40 response handler. It reaches the
 * activity through that handler's field, dismisses the dialog and finishes the activity.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * Confirm action of the failed-check dialog: the trade ends there.
 */
class SwintCardForCreditcardActivity$40$1
  implements SweetAlertDialog.OnSweetClickListener
{
  final SwintCardForCreditcardActivity$40 parent;

  SwintCardForCreditcardActivity$40$1(SwintCardForCreditcardActivity$40 responseHandler)
  {
    this.parent = responseHandler;
  }

  public void onClick(SweetAlertDialog dialog)
  {
    dialog.dismiss();
    this.parent.activity.finish();
  }
}

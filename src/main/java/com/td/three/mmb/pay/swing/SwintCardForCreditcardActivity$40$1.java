package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

/**
 * Confirm action of the failed-check dialog. It continues the same flow as a passed check.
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
    // payCardTag 1 runs the credit card check first. Any other value goes straight to signature,
    // including the default 0 when the extra is absent.
    if (this.parent.activity.getIntent().getIntExtra("payCardTag", 0) == 1)
    {
      this.parent.activity.new CheckIsCreditcardAsyncTask().execute(new String[0]);
      return;
    }
    this.parent.activity.signatureActivity();
  }
}

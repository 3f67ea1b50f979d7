package com.td.three.mmb.pay.swing;

import com.landicorp.android.mpos.reader.PBOCStopListener;

/**
 * Stop callback for PBOC. Both results are ignored, so a failed stop is not reported.
 */
class SwintCardForCreditcardActivity$42$6
  implements PBOCStopListener
{
  final SwintCardForCreditcardActivity$42 this$1;

  SwintCardForCreditcardActivity$42$6(SwintCardForCreditcardActivity$42 handler)
  {
    this.this$1 = handler;
  }

  public void onError(int code, String message)
  {
  }

  public void onPBOCStopSuccess()
  {
  }
}

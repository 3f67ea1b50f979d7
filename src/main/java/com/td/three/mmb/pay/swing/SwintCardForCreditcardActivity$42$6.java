/*
 * PBOC stop callback used by message 3. Both its success and error methods are empty, so stopping
 * PBOC changes neither the activity's state nor its screen.
 */
package com.td.three.mmb.pay.swing;

import com.landicorp.android.mpos.reader.PBOCStopListener;

class SwintCardForCreditcardActivity$42$6
  implements PBOCStopListener
{
  final SwintCardForCreditcardActivity$42 parent;

  SwintCardForCreditcardActivity$42$6(SwintCardForCreditcardActivity$42 handler)
  {
    this.parent = handler;
  }

  public void onError(int code, String message)
  {
  }

  public void onPBOCStopSuccess()
  {
  }
}

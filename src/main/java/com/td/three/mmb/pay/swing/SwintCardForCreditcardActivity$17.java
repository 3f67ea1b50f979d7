/*
 * Starts waiting for a swipe on the shared controller, passing 30000L and the activity's amount
 * converted by AmountUtils.changeY2F and parsed as a long.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.utils.AmountUtils;

class SwintCardForCreditcardActivity$17
  implements Runnable
{
  final SwintCardForCreditcardActivity activity;

  SwintCardForCreditcardActivity$17(SwintCardForCreditcardActivity activity)
  {
    this.activity = activity;
  }

  public void run()
  {
    SwintCardForCreditcardActivity.mJHLController.waitForSwipe(30000L, Long.parseLong(AmountUtils.changeY2F(this.activity.amount)));
  }
}

/*
 * Runnable that ends the screen. If cancleTradeTag is not set and a Bluetooth reader exists, it
 * first cancels the trade on the device. It then always finishes the activity.
 */
package com.td.three.mmb.pay.swing;

class SwintCardForCreditcardActivity$41
  implements Runnable
{
  final SwintCardForCreditcardActivity activity;

  SwintCardForCreditcardActivity$41(SwintCardForCreditcardActivity activity)
  {
    this.activity = activity;
  }

  public void run()
  {
    if ((!this.activity.cancleTradeTag) && (this.activity.mBluetoothMposDevice != null))
      this.activity.mBluetoothMposDevice.cancelTrade();
    this.activity.finish();
  }
}

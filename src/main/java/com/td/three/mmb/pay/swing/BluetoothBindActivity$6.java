/*
 * Calls initLDsdk on message 0; any other message is ignored.
 */
package com.td.three.mmb.pay.swing;

import android.os.Handler;
import android.os.Message;

class BluetoothBindActivity$6 extends Handler {
  final BluetoothBindActivity activity;

  BluetoothBindActivity$6(BluetoothBindActivity activity) {
    this.activity = activity;
  }

  @Override
  public void handleMessage(Message msg) {
    if (msg.what == 0)
      activity.initLDsdk(); 
  }
}

/*
 * Routes the activity's messages by msg.what to the next binding step; codes other than 0, 1, 5, 6
 * and 7 are ignored.
 */
package com.td.three.mmb.pay.swing;

import android.os.Handler;
import android.os.Message;

class BluetoothBindActivity$5 extends Handler {
  final BluetoothBindActivity activity;

  BluetoothBindActivity$5(BluetoothBindActivity activity) {
    this.activity = activity;
  }

  @Override
  public void handleMessage(Message msg) {
    if (msg.what == 0) {
      // When _showTag was set by the audio connection failure in BluetoothBindActivity$4, message
      // 0 hands over to ldHandler instead of showing the dialog.
      if (activity._showTag) {
        activity.ldHandler.sendEmptyMessage(0);
      } else {
        activity.dialog.show();
        // deviceFlag "2" later selects loadPinKey with SDK_FLAG_TYPE "03" in
        // BluetoothBindActivity$35.
        activity.deviceFlag = "2";
      } 
    } else if (msg.what == 1) {
      if (activity.TAG == 3)
        activity.dismissLoadingDialog(); 
      activity.openMFDevice();
    } else if (msg.what == 5) {
      activity.loadNewLandPinKey();
    } else if (msg.what == 6) {
      activity.bindPosDevice();
    } else if (msg.what == 7) {
      activity.goCheck(activity.deviceSN, "4");
    } 
  }
}

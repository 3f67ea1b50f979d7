package com.td.three.mmb.pay.swing;

import android.os.Handler;
import android.os.Message;

/**
 * Routes steps by msg.what: 0 shows the bind dialog or the failure path, 1 opens the device, 5 to
 * 7 load the PIN key, bind, or check.
 */
class BluetoothBindActivity$5 extends Handler {
  final BluetoothBindActivity this$0;

  BluetoothBindActivity$5(BluetoothBindActivity activity) {
    this$0 = activity;
  }

  @Override
  public void handleMessage(Message msg) {
    if (msg.what == 0) {
      if (this$0._showTag) {
        this$0.ldHandler.sendEmptyMessage(0);
      } else {
        this$0.dialog.show();
        // deviceFlag "2" makes the key download handler set SDK_FLAG "01" with type "03".
        this$0.deviceFlag = "2";
      } 
    } else if (msg.what == 1) {
      // Only TAG 3 dismisses the loading dialog before the device is opened.
      if (this$0.TAG == 3)
        this$0.dismissLoadingDialog(); 
      this$0.openMFDevice();
    } else if (msg.what == 5) {
      this$0.loadNewLandPinKey();
    } else if (msg.what == 6) {
      this$0.bindPosDevice();
    } else if (msg.what == 7) {
      this$0.goCheck(this$0.deviceSN, "4");
    } 
  }
}

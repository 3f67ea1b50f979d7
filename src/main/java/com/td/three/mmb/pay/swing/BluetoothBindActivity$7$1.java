package com.td.three.mmb.pay.swing;

import android.widget.Toast;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;

/**
 * Device info result listener. The serial number is stored as deviceSN and then checked with type
 * "2".
 */
class BluetoothBindActivity$7$1 implements BasicReaderListeners.GetDeviceInfoListener {
  final BluetoothBindActivity$7 this$1;

  BluetoothBindActivity$7$1(BluetoothBindActivity$7 listener) {
    this$1 = listener;
  }

  @Override
  public void onError(int errorCode, String message) {
    this$1.this$0.showMessage(String.valueOf(message) + ":" + errorCode, true);
  }
  
  @Override
  public void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo) {
    this$1.this$0.deviceSN = deviceInfo.deviceSN;
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$1.this$0.getApplicationContext(), this$1.this$0.deviceSN, 1).show();
    this$1.this$0.goCheck(this$1.this$0.deviceSN, "2");
  }
}

/*
 * Receives the reader's device info after BluetoothBindActivity$7 opens it: the serial is stored
 * in deviceSN, shown in a toast and passed to goCheck with "2".
 */
package com.td.three.mmb.pay.swing;

import android.widget.Toast;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;

class BluetoothBindActivity$7$1 implements BasicReaderListeners.GetDeviceInfoListener {
  final BluetoothBindActivity$7 parent;

  BluetoothBindActivity$7$1(BluetoothBindActivity$7 listener) {
    this.parent = listener;
  }

  @Override
  public void onError(int errorCode, String message) {
    // String.valueOf turns a null message into "null"; message "busy" with code 3 shows "busy:3".
    parent.activity.showMessage(String.valueOf(message) + ":" + errorCode, true);
  }
  
  @Override
  public void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo) {
    parent.activity.deviceSN = deviceInfo.deviceSN;
    Toast.makeText(parent.activity.getApplicationContext(), parent.activity.deviceSN, 1).show();
    parent.activity.goCheck(parent.activity.deviceSN, "2");
  }
}

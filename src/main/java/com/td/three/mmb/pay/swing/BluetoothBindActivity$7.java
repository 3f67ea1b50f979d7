/*
 * Open-device listener for the reader: a successful open immediately requests device info, which
 * BluetoothBindActivity$7$1 handles, and a failed open does nothing.
 */
package com.td.three.mmb.pay.swing;

import com.landicorp.mpos.reader.BasicReaderListeners;

class BluetoothBindActivity$7 implements BasicReaderListeners.OpenDeviceListener {
  final BluetoothBindActivity activity;

  BluetoothBindActivity$7(BluetoothBindActivity activity) {
    this.activity = activity;
  }

  @Override
  public void openSucc() {
    activity.reader.getDeviceInfo(new BluetoothBindActivity$7$1(this));
  }
  
  @Override
  public void openFail() {}
}

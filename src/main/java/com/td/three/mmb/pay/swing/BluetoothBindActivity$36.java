/*
 * Loads activity.mainKey into the JHL controller at index 0 and reports through
 * BluetoothBindActivity$36$1; mainKey is used as it stands when run, for example as set from
 * ZMKKEY by BluetoothBindActivity$35.
 */
package com.td.three.mmb.pay.swing;

class BluetoothBindActivity$36 implements Runnable {
  final BluetoothBindActivity activity;

  BluetoothBindActivity$36(BluetoothBindActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    BluetoothBindActivity.mJHLController.loadMasterKey((byte)0, activity.mainKey, new BluetoothBindActivity$36$1(this));
  }
}

/*
 * Once started, loads activity.mainKey at index 0 through deviceApi on its own thread, reporting
 * to the activity's masterKeyListener.
 */
package com.td.three.mmb.pay.swing;

class BluetoothBindActivity$37 extends Thread {
  final BluetoothBindActivity activity;

  BluetoothBindActivity$37(BluetoothBindActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.deviceApi.loadMasterKey((byte)0, activity.mainKey, activity.masterKeyListener);
  }
}
